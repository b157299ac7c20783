// Stand-in for the Douyin open SDK (a sign-in service no registry here serves). It plays the Douyin
// app's part: an authorization request is granted at once, and the reply starts the caller's
// entry activity with the response in its intent, as the Douyin app's reply would.
package com.bytedance.sdk.open.douyin

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import com.bytedance.sdk.open.aweme.authorize.model.Authorization
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi
import java.util.UUID

class DouYinOpenConfig(val clientKey: String)

object DouYinOpenApiFactory {
    private var config: DouYinOpenConfig? = null

    @JvmStatic
    fun init(config: DouYinOpenConfig): Boolean {
        this.config = config
        return true
    }

    @JvmStatic
    fun create(activity: Activity): DouYinOpenApi? = config?.let { OpenApi(activity) }

    private class OpenApi(private val activity: Activity) : DouYinOpenApi {
        override fun authorize(request: Authorization.Request): Boolean {
            val entry = request.callerLocalEntry ?: return false
            activity.startActivity(
                Intent().setComponent(ComponentName(activity.packageName, entry))
                    .putExtra("douyin.type", 2)
                    .putExtra("douyin.errorCode", 0)
                    .putExtra("douyin.authCode", UUID.randomUUID().toString())
                    .putExtra("douyin.state", request.state)
                    .putExtra("douyin.grantedPermissions", request.scope),
            )
            return true
        }

        override fun handleIntent(intent: Intent?, handler: IApiEventHandler): Boolean {
            if (intent?.getIntExtra("douyin.type", 0) != 2) {
                handler.onErrorIntent(intent)
                return false
            }
            handler.onResp(Authorization.Response().apply {
                errorCode = intent.getIntExtra("douyin.errorCode", -1)
                authCode = intent.getStringExtra("douyin.authCode")
                state = intent.getStringExtra("douyin.state")
                grantedPermissions = intent.getStringExtra("douyin.grantedPermissions")
            })
            return true
        }
    }
}
