// Stand-in for the Umeng verify SDK's listeners (a sign-in service no registry here serves).
package com.umeng.umverify.listener

import android.content.Context

interface UMTokenResultListener {
    fun onTokenSuccess(ret: String)
    fun onTokenFailed(ret: String)
}

interface UMPreLoginResultListener {
    fun onTokenSuccess(vendor: String)
    fun onTokenFailed(vendor: String, ret: String)
}

fun interface UMAuthUIControlClickListener {
    fun onClick(code: String, context: Context, jsonString: String)
}
