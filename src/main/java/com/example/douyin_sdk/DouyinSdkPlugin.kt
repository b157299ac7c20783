/*
 * Bridges a Flutter method channel named "douyin_sdk" to the Douyin open SDK, so Dart can set a
 * client key and then start an authorisation. "init" stores the key and configures the SDK
 * factory. "authorize" needs both an attached activity and that key; it keeps the caller's Result
 * in pendingResult and sends a request whose callback entry is DouYinEntryActivity. That activity
 * reports back through the companion's static callback, which is installed on activity attach and
 * either answers the pending Result or pushes "onAuthorizeResult" to Dart. Detaching from the
 * activity or engine fails any pending Result.
 */
package com.example.douyin_sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import com.bytedance.sdk.open.aweme.authorize.model.Authorization
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory
import com.bytedance.sdk.open.douyin.DouYinOpenConfig
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry

class DouyinSdkPlugin: FlutterPlugin, MethodCallHandler, ActivityAware, PluginRegistry.NewIntentListener {
  companion object {
    private const val TAG = "DouyinSdkPlugin"
    const val ACTION_DOUYIN_AUTH_RESULT = "com.example.douyin_sdk.AUTH_RESULT"

    // 静态回调引用，用于 Activity 传递结果
    private var staticCallback: ((Int, String?, String?, String?) -> Unit)? = null

    // 供 DouYinEntryActivity 调用
    fun handleAuthResultStatic(errorCode: Int, authCode: String?, state: String?, grantedPermissions: String?) {
      Log.d(TAG, "handleAuthResultStatic: errorCode=$errorCode, hasAuthCode=${authCode != null}")
      // With no callback installed, the result is discarded and nobody is told.
      staticCallback?.invoke(errorCode, authCode, state, grantedPermissions)
    }
  }

  private lateinit var channel : MethodChannel
  private lateinit var context: Context
  private var activity: Activity? = null
  private var douYinOpenApi: DouYinOpenApi? = null
  private var clientKey: String? = null
  /**
   * Holds at most one unanswered Result from "authorize". Each path that answers it also sets it
   * to null, so no Result is replied to twice.
   */
  private var pendingResult: Result? = null

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "douyin_sdk")
    channel.setMethodCallHandler(this)
    context = flutterPluginBinding.applicationContext
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "getPlatformVersion" -> {
        result.success("Android ${Build.VERSION.RELEASE}")
      }
      "init" -> {
        val clientKey = call.argument<String>("clientKey")
        if (clientKey != null) {
          initSDK(clientKey)
          result.success(true)
        } else {
          result.error("INVALID_ARGUMENT", "clientKey is required", null)
        }
      }
      "authorize" -> {
        // A missing extraScopes argument gives an empty list, so only user_info is requested.
        val scopes = call.argument<List<String>>("extraScopes") ?: listOf()
        authorize(result, scopes)
      }
      else -> {
        result.notImplemented()
      }
    }
  }

  private fun initSDK(clientKey: String) {
    this.clientKey = clientKey
    DouYinOpenApiFactory.init(DouYinOpenConfig(clientKey))
    Log.d(TAG, "DouYin SDK initialized with clientKey: $clientKey")
  }

  private fun authorize(result: Result, extraScopes: List<String>) {
    if (activity == null) {
      result.error("NO_ACTIVITY", "Activity is not attached", null)
      return
    }

    // clientKey is set only by initSDK, so "init" must succeed before "authorize" can proceed.
    if (clientKey == null) {
      result.error("NOT_INITIALIZED", "SDK is not initialized. Call init() first", null)
      return
    }

    // 取消之前的授权请求
    pendingResult?.error("CANCELLED", "Authorization was cancelled by a new request", null)
    pendingResult = result

    // A new API object is created for each request, bound to the activity attached at that moment.
    douYinOpenApi = DouYinOpenApiFactory.create(activity!!)

    // user_info always comes first and duplicates are kept. For example, extraScopes
    // ["a","user_info"] gives the scope "user_info,a,user_info".
    val scopes = mutableListOf("user_info").apply {
      addAll(extraScopes)
    }

    val request = Authorization.Request()
    request.scope = scopes.joinToString(",")
    // The state carries the current epoch milliseconds and comes back in the response, but this
    // code never compares it.
    request.state = "demoapp_login_${System.currentTimeMillis()}"
    // 设置入口 Activity，授权结果会回调到这个 Activity
    request.callerLocalEntry = "com.example.douyin_sdk.douyinapi.DouYinEntryActivity"

    Log.d(TAG, "Starting authorization with scope: ${request.scope}, state: ${request.state}")

    val authResult = douYinOpenApi?.authorize(request)
    Log.d(TAG, "Authorization request sent: $authResult")

    // Both a null result and false count as failure, so the caller gets an error at once instead
    // of waiting for a callback.
    if (authResult != true) {
      pendingResult?.error("SEND_FAILED", "Failed to send authorization request to Douyin", null)
      pendingResult = null
    }
  }

  // ActivityAware 实现
  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activity = binding.activity
    binding.addOnNewIntentListener(this)

    // 设置回调
    staticCallback = { errorCode, authCode, state, grantedPermissions ->
      val resultMap: HashMap<String, Any> = hashMapOf(
        "errorCode" to errorCode,
        "authCode" to (authCode ?: ""),
        "state" to (state ?: ""),
        "grantedPermissions" to (grantedPermissions ?: ""),
        "success" to (errorCode == 0)
      )

      if (pendingResult != null) {
        // Null strings become "" and success is errorCode == 0. For example, errorCode 0 with a
        // code gives success true. Without a waiting authorize call, the map goes to Dart as an
        // "onAuthorizeResult" invocation.
        pendingResult?.success(resultMap)
        pendingResult = null
      } else {
        // 作为方法调用发送
        channel.invokeMethod("onAuthorizeResult", resultMap)
      }
    }
  }

  /**
   * Only the activity is cleared. The callback and the pending Result stay, so an authorisation in
   * progress can finish after the configuration change.
   */
  override fun onDetachedFromActivityForConfigChanges() {
    activity = null
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    activity = binding.activity
    binding.addOnNewIntentListener(this)
  }

  /**
   * After this, results from DouYinEntryActivity are dropped, because staticCallback is null.
   */
  override fun onDetachedFromActivity() {
    activity = null
    staticCallback = null
    pendingResult?.error("ACTIVITY_DESTROYED", "Activity was destroyed before authorization completed", null)
    pendingResult = null
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
    // Fails an unfinished authorisation so the Dart future completes with an error.
    pendingResult?.error("ENGINE_DETACHED", "Flutter engine was detached", null)
    pendingResult = null
  }

  // 不处理 NewIntent
  override fun onNewIntent(intent: Intent): Boolean {
    // Returning false leaves the intent unconsumed. Authorisation results arrive through
    // DouYinEntryActivity instead.
    return false
  }
}
