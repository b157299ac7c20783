/*
 * Serves as the activity the Douyin SDK opens as the request's callerLocalEntry. Both the
 * launching intent and later ones go to the SDK's handleIntent, which calls onReq, onResp or
 * onErrorIntent. An authorisation response is passed to DouyinSdkPlugin.handleAuthResultStatic and
 * the activity closes. An intent error also closes it, without notifying the plugin.
 */
package com.example.douyin_sdk.douyinapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.bytedance.sdk.open.aweme.authorize.model.Authorization
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler
import com.bytedance.sdk.open.aweme.common.model.BaseReq
import com.bytedance.sdk.open.aweme.common.model.BaseResp
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi
import com.example.douyin_sdk.DouyinSdkPlugin

class DouYinEntryActivity : Activity(), IApiEventHandler {

    companion object {
        private const val TAG = "DouYinEntryActivity"
    }

    private var douYinOpenApi: DouYinOpenApi? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "DouYinEntryActivity created")

        douYinOpenApi = DouYinOpenApiFactory.create(this)
        douYinOpenApi?.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Log.d(TAG, "DouYinEntryActivity onNewIntent")
        // Replaces the stored intent so that getIntent returns the newest one.
        setIntent(intent)
        douYinOpenApi?.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {
        Log.d(TAG, "onReq: ${req?.type}")
    }

    override fun onResp(resp: BaseResp?) {
        Log.d(TAG, "onResp: type=${resp?.type}, isSuccess=${resp?.isSuccess}")

        // 类型 2 为授权响应
        if (resp?.type == 2) {
            // The cast depends on type 2 always being an Authorization.Response.
            val authResp = resp as Authorization.Response

            Log.d(TAG, "Auth response: errorCode=${authResp.errorCode}, " +
                    "hasAuthCode=${authResp.authCode != null}, state=${authResp.state}, " +
                    "grantedPermissions=${authResp.grantedPermissions}")

            // 使用静态方法回调
            DouyinSdkPlugin.handleAuthResultStatic(
                authResp.errorCode,
                authResp.authCode,
                authResp.state,
                authResp.grantedPermissions
            )

            // finish is reached only in the type-2 branch, so other response types leave the
            // activity open.
            finish()
        }
    }

    override fun onErrorIntent(intent: Intent?) {
        Log.e(TAG, "onErrorIntent: intent error")
        // Nothing is sent to the plugin on this path, so a pending authorize Result remains
        // unanswered.
        finish()
    }
}
