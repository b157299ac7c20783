// Stand-in for the Umeng verify SDK's custom view registration (a sign-in service no registry here
// serves).
package com.umeng.umverify.view

import android.content.Context
import android.view.View

/**
 * Carries a custom view, a root view id and a click callback, gathered by a chainable Builder.
 */
class UMAuthRegisterViewConfig private constructor(
    val view: View?,
    val rootViewId: Int,
    val customInterface: CustomInterface?,
) {
    fun interface CustomInterface {
        fun onClick(context: Context)
    }

    class Builder {
        private var view: View? = null
        private var rootViewId = 0
        private var customInterface: CustomInterface? = null

        fun setView(view: View) = apply { this.view = view }
        fun setRootViewId(id: Int) = apply { rootViewId = id }
        fun setCustomInterface(value: CustomInterface) = apply { customInterface = value }
        fun build() = UMAuthRegisterViewConfig(view, rootViewId, customInterface)
    }
}
