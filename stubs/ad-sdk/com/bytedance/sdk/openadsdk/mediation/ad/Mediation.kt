// Stand-in for the GroMore mediation types (an ad service no registry here serves).
package com.bytedance.sdk.openadsdk.mediation.ad

import android.view.View

class MediationAdSlot private constructor() {
    class Builder {
        fun setRewardName(name: String) = this
        fun setRewardAmount(amount: Int) = this
        fun setExtraObject(key: String, value: Any) = this
        fun setMuted(muted: Boolean) = this
        fun setVolume(volume: Float) = this
        fun build() = MediationAdSlot()
    }
}

interface MediationExpressRenderListener {
    fun onRenderSuccess(renderView: View?, width: Float, height: Float, expressRender: Boolean)
    fun onRenderFail(renderView: View?, message: String?, code: Int)
    fun onAdClick()
    fun onAdShow()
}

class MediationAdEcpmInfo(val requestId: String?, val slotId: String?, val sdkName: String?)

/** The loaded ad's mediation state: ready once its material is cached or rendered. */
open class MediationManager(slotId: String) {
    var isReady = false
        internal set
    val isExpress = true
    val bestEcpm = MediationAdEcpmInfo(java.util.UUID.randomUUID().toString(), slotId, "pangle")
    var showEcpm: MediationAdEcpmInfo? = null
        internal set

    open fun onResume() = Unit
    open fun onPause() = Unit
    open fun destroy() = Unit
}
