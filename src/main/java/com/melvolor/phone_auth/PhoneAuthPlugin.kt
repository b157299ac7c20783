/*
 * Bridges a Flutter method channel to the UMVerify one-tap phone login SDK on Android. Dart calls
 * arrive in onMethodCall and are routed to initialize, checkEnvironment, preLogin, authorize or
 * dismiss. Initialize builds one shared UMVerifyHelper, and checkEnvironment, preLogin and
 * authorize fail with NOT_INITIALIZED until it exists. Environment checks and authorization share
 * a single token listener, so their outstanding Flutter replies wait in pendingEnvironmentResult
 * and pendingResult, and only one of them may be open at a time. Replies to waiting requests are
 * posted to the main looper, and authorize rebuilds the login page UI from the current screen size
 * before each token request.
 */
package com.melvolor.phone_auth

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.view.GravityCompat

import com.umeng.umverify.UMVerifyHelper
import com.umeng.umverify.listener.UMAuthUIControlClickListener
import com.umeng.umverify.listener.UMPreLoginResultListener
import com.umeng.umverify.listener.UMTokenResultListener
import com.umeng.umverify.view.UMAuthRegisterViewConfig
import com.umeng.umverify.view.UMAuthUIConfig

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import org.json.JSONObject

/**
 * Serves as both the channel handler and an activity observer; when an activity is attached, it is
 * used instead of the application context to show the login page.
 */
class PhoneAuthPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    private lateinit var channel: MethodChannel
    private lateinit var context: Context

    /**
     * Null before the plugin is attached to an activity and between a configuration-change detach
     * and reattach; authorize then falls back to the application context.
     */
    private var activity: Activity? = null
    /**
     * Created once by initialize and reused; whether it is non-null is the initialized check for
     * every later call.
     */
    private var helper: UMVerifyHelper? = null
    /**
     * Flutter reply of the open authorize call; it is set just before the token request and
     * cleared by finishPending, so it is answered at most once.
     */
    private var pendingResult: Result? = null
    /**
     * Flutter reply of the open checkEnvironment call; it is cleared by the token callback or by
     * the timeout, whichever runs first.
     */
    private var pendingEnvironmentResult: Result? = null

    /**
     * Flutter replies belong on the platform thread, so deferred replies and the environment
     * timeout are posted through this handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    companion object {
        private const val CHANNEL_NAME = "com.melvolor/phone_auth"
        private const val ENVIRONMENT_CHECK_TIMEOUT_MS = 2000L
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, CHANNEL_NAME)
        channel.setMethodCallHandler(this)
    }

    /**
     * Drops the helper and both waiting replies without answering them, so after a later attach
     * initialize must run again.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        helper = null
        pendingResult = null
        pendingEnvironmentResult = null
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "initialize" -> initialize(call, result)
            "checkEnvironment" -> checkEnvironment(result)
            "preLogin" -> preLogin(call, result)
            "authorize" -> authorize(call, result)
            "dismiss" -> dismiss(result)
            else -> result.notImplemented()
        }
    }

    private fun initialize(call: MethodCall, result: Result) {
        // A missing or blank androidSdkInfo is rejected; this check runs before the
        // already-initialized shortcut, so a repeat call still needs the argument.
        val androidInfo = call.argument<String>("androidSdkInfo")?.trim().orEmpty()
        if (androidInfo.isEmpty()) {
            result.error("INVALID_ARGUMENT", "友盟认证 Android SDKInfo 为空", null)
            return
        }

        // 已初始化时不重建。
        if (helper != null) {
            result.success(true)
            return
        }

        // Both token callbacks share one listener. A pending environment check consumes the
        // callback first, which is why checkEnvironment and authorize refuse while either request is
        // pending.
        helper = UMVerifyHelper.getInstance(context, object : UMTokenResultListener {
            override fun onTokenSuccess(ret: String) {
                if (finishPendingEnvironment(ret)) return
                handleAuthorizationResult(ret)
            }

            override fun onTokenFailed(ret: String) {
                if (finishPendingEnvironment(ret)) return
                handleAuthorizationResult(ret)
            }
        })
        helper?.setAuthSDKInfo(androidInfo)
        // Only these two control codes are acted on, and both end the waiting authorize request.
        // The fixed code and message override any same-named keys parsed from the SDK JSON,
        // because the right-hand map wins in +.
        helper?.setUIClickListener(UMAuthUIControlClickListener { code, _, jsonString ->
            if (code == "700000" || code == "700001") {
                val map = parseResult(jsonString) + mapOf("code" to code, "message" to "用户取消认证")
                finishPending(map)
            }
        })

        result.success(true)
    }

    private fun checkEnvironment(result: Result) {
        val authHelper = helper
        if (authHelper == null) {
            result.error("NOT_INITIALIZED", "友盟认证尚未初始化", null)
            return
        }
        if (pendingEnvironmentResult != null || pendingResult != null) {
            result.error("AUTH_IN_PROGRESS", "已有认证请求正在进行", null)
            return
        }

        // Stored before the SDK call, so a callback that fires during checkEnvAvailable still
        // finds it.
        pendingEnvironmentResult = result
        try {
            authHelper.checkEnvAvailable(2)
        } catch (error: Exception) {
            pendingEnvironmentResult = null
            result.error("ENV_CHECK_FAILED", "友盟认证环境检测异常", error.message)
            return
        }

        // The timeout answers with a success map, not an error. The identity check makes it a
        // no-op when the token callback has already replied or when a newer check has taken the
        // slot.
        mainHandler.postDelayed({
            if (pendingEnvironmentResult == result) {
                pendingEnvironmentResult = null
                result.success(mapOf("code" to "600015", "message" to "环境检测超时"))
            }
        }, ENVIRONMENT_CHECK_TIMEOUT_MS)
    }

    /**
     * Preloads the login page without touching either pending slot, so it can run alongside other
     * calls, and its listener answers the caller directly. A failure is reported as the parsed SDK
     * map plus the vendor, not as a channel error.
     */
    private fun preLogin(call: MethodCall, result: Result) {
        val authHelper = helper
        if (authHelper == null) {
            result.error("NOT_INITIALIZED", "友盟认证尚未初始化", null)
            return
        }
        // Defaults to 4000 ms when Dart omits timeoutMs.
        val timeoutMs = call.argument<Int>("timeoutMs") ?: 4000
        authHelper.accelerateLoginPage(timeoutMs, object : UMPreLoginResultListener {
            override fun onTokenSuccess(vendor: String) {
                result.success(mapOf("success" to true, "vendor" to vendor))
            }

            override fun onTokenFailed(vendor: String, ret: String) {
                result.success(parseResult(ret) + mapOf("vendor" to vendor))
            }
        })
    }

    private fun authorize(call: MethodCall, result: Result) {
        val authHelper = helper
        if (authHelper == null) {
            result.error("NOT_INITIALIZED", "友盟认证尚未初始化", null)
            return
        }
        if (pendingResult != null || pendingEnvironmentResult != null) {
            result.error("AUTH_IN_PROGRESS", "已有认证请求正在进行", null)
            return
        }

        // Without an attached activity, the application context supplies both the screen metrics
        // and the context for the token request.
        val authContext = activity ?: context
        // The UI is rebuilt on every authorize call, so any screen size change since the previous
        // call is picked up.
        configureAuthPage(authHelper, authContext)
        // Set before getLoginToken, so a callback that arrives immediately can already complete
        // it.
        pendingResult = result
        val timeoutMs = call.argument<Int>("timeoutMs") ?: 6000
        authHelper.getLoginToken(authContext, timeoutMs)
    }

    /**
     * Sizes come from the context's configuration in dp. Example: a screen 360 dp wide and 800 dp
     * tall gives contentWidthDp min(250, 280) = 250, dialogWidthDp min(340, 312) = 312, and
     * offsets of 112 for the logo, 360 for the number, 408 for the slogan and 480 for the login
     * button. On a 320 dp wide screen the content width narrows to 240.
     */
    private fun configureAuthPage(authHelper: UMVerifyHelper, authContext: Context) {
        val configuration = authContext.resources.configuration
        val screenHeightDp = configuration.screenHeightDp
        val screenWidthDp = configuration.screenWidthDp
        val contentWidthDp = minOf(250, screenWidthDp - 80)
        val dialogWidthDp = minOf(340, screenWidthDp - 48)

        // Looked up by name; if the drawable is absent, only the path-based button background set
        // below applies.
        val btnDrawable = drawable(authContext, "jverify_login_btn_bg")
        val builder = UMAuthUIConfig.Builder()
            .setNavHidden(true)
            .setNavReturnHidden(true)
            .setStatusBarColor(Color.TRANSPARENT)
            .setLightColor(true)
            .setPageBackgroundPath("jverify_login_background")
            .setLogoHidden(false)
            .setLogoImgPath("jverify_login_logo")
            .setLogoScaleType(ImageView.ScaleType.FIT_CENTER)
            .setLogoWidth(177)
            .setLogoHeight(80)
            .setLogoOffsetY((screenHeightDp * 0.14).toInt())
            .setNumberColor(0xFF5A7F3F.toInt())
            .setNumberSizeDp(32)
            .setNumFieldOffsetY((screenHeightDp * 0.45).toInt())
            .setSloganHidden(false)
            .setSloganTextColor(0xFFB0B0B0.toInt())
            .setSloganTextSizeDp(14)
            .setSloganOffsetY((screenHeightDp * 0.51).toInt())
            .setLogBtnText("一键登录")
            .setLogBtnTextColor(Color.WHITE)
            .setLogBtnTextSizeDp(16)
            .setLogBtnWidth(contentWidthDp)
            .setLogBtnHeight(48)
            .setLogBtnOffsetY((screenHeightDp * 0.60).toInt())
            .setLogBtnBackgroundPath("jverify_login_btn_bg")
            .setLogBtnToastHidden(true)
            .setPrivacyState(false)
            .setAppPrivacyOne("《用户协议》", "https://app.example/?doc=agreement&app=1")
            .setAppPrivacyTwo("《隐私政策》", "https://app.example/?doc=privacy&app=1")
            .setAppPrivacyColor(0xFFB0B0B0.toInt(), 0xFF5A7F3F.toInt())
            .setVendorPrivacyPrefix("《")
            .setVendorPrivacySuffix("》")
            .setPrivacyConectTexts(arrayOf("、", "、", "、"))
            .setProtocolGravity(GravityCompat.START)
            .setPrivacyBefore("我已阅读并同意")
            .setPrivacyEnd("")
            .setPrivacyTextSizeDp(13)
            .setPrivacyMargin(32)
            .setPrivacyOffsetY_B((screenHeightDp * 0.06).toInt())
            .setCheckboxHidden(false)
            .setUncheckedImgPath("jverify_checkbox_unchecked")
            .setCheckedImgPath("jverify_checkbox_checked")
            .setCheckBoxWidth(20)
            .setCheckBoxHeight(20)
            .setSwitchAccHidden(true)
            .setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            .setPrivacyAlertIsNeedShow(true)
            .setPrivacyAlertIsNeedAutoLogin(true)
            .setPrivacyAlertMaskIsNeedShow(true)
            .setPrivacyAlertMaskAlpha(0.45f)
            .setPrivacyAlertAlpha(1f)
            .setPrivacyAlertBackgroundColor(Color.WHITE)
            .setPrivacyAlertCornerRadiusArray(intArrayOf(12, 12, 12, 12))
            .setPrivacyAlertWidth(dialogWidthDp)
            .setPrivacyAlertHeight(280)
            .setPrivacyAlertTitleAlignment(Gravity.CENTER)
            .setPrivacyAlertTitleTextSize(18)
            .setPrivacyAlertTitleColor(0xFF333333.toInt())
            .setPrivacyAlertContentTextSize(16)
            .setPrivacyAlertContentAlignment(GravityCompat.START)
            .setPrivacyAlertContentBaseColor(0xFF666666.toInt())
            .setPrivacyAlertContentColor(0xFF5A7F3F.toInt())
            .setPrivacyAlertContentHorizontalMargin(20)
            .setPrivacyAlertContentVerticalMargin(12)
            .setPrivacyAlertBtnTextColor(Color.WHITE)
            .setPrivacyAlertBtnTextSize(16)
            .setPrivacyAlertBtnWidth(dialogWidthDp - 40)
            .setPrivacyAlertBtnHeight(50)
            .setPrivacyAlertCloseBtnShow(true)
            .setTapPrivacyAlertMaskCloseAlert(false)

        // When the drawable is found, it backs both the login button and the privacy dialog
        // button.
        if (btnDrawable != null) {
            builder.setLogBtnBackgroundDrawable(btnDrawable)
            builder.setPrivacyAlertBtnBackgroundImgDrawable(btnDrawable)
        }
        authHelper.setAuthUIConfig(builder.create())
        authHelper.expandAuthPageCheckedScope(true)
        configureCustomViews(authHelper, authContext, screenHeightDp, contentWidthDp)
    }

    /**
     * Views are placed in a RelativeLayout by a top margin that is a fraction of the screen
     * height, converted from dp to pixels by dp(). On an 800 dp tall screen, the tagline sits 208
     * dp and the other-login button 544 dp from the top.
     */
    private fun configureCustomViews(authHelper: UMVerifyHelper, authContext: Context, screenHeightDp: Int, buttonWidthDp: Int) {
        // Clears the views added by an earlier authorize call, so repeated calls don't stack
        // duplicates.
        authHelper.removeAuthRegisterViewConfig()

        val tagline = TextView(authContext).apply {
            id = View.generateViewId()
            text = "每天帮你解决穿什么的烦恼"
            setTextColor(0xFFB0B0B0.toInt())
            textSize = 16f
            gravity = Gravity.CENTER
            layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(authContext, 30)).apply {
                addRule(RelativeLayout.ALIGN_PARENT_TOP)
                topMargin = dp(authContext, (screenHeightDp * 0.26).toInt())
            }
        }
        authHelper.addAuthRegistViewConfig(
            "tagline",
            UMAuthRegisterViewConfig.Builder()
                .setView(tagline)
                .setRootViewId(0)
                .setCustomInterface { }
                .build()
        )

        val otherLogin = Button(authContext).apply {
            id = View.generateViewId()
            text = "其他登录方式"
            isAllCaps = false
            textSize = 15f
            setTextColor(0xFF666666.toInt())
            gravity = Gravity.CENTER
            minWidth = 0
            minHeight = 0
            setPadding(0, 0, 0, 0)
            background = drawable(authContext, "jverify_secondary_btn_selector")
            // Uses the same width as the SDK login button so the two line up.
            layoutParams = RelativeLayout.LayoutParams(dp(authContext, buttonWidthDp), dp(authContext, 48)).apply {
                addRule(RelativeLayout.ALIGN_PARENT_TOP)
                addRule(RelativeLayout.CENTER_HORIZONTAL)
                topMargin = dp(authContext, (screenHeightDp * 0.68).toInt())
            }
        }
        authHelper.addAuthRegistViewConfig(
            "other_login",
            UMAuthRegisterViewConfig.Builder()
                .setView(otherLogin)
                .setRootViewId(0)
                .setCustomInterface {
                    // Closes the page itself and ends the waiting request with one of the two
                    // codes the UI click listener also forwards.
                    authHelper.quitLoginPage()
                    finishPending(mapOf("code" to "700001", "message" to "切换其他登录方式"))
                }
                .build()
        )
    }

    /**
     * Results the classifier marks as intermediate leave the request waiting and the page open;
     * any other result closes the page and answers Dart with the parsed map.
     */
    private fun handleAuthorizationResult(raw: String) {
        val map = parseResult(raw)
        if (AuthorizationResultClassifier.isIntermediate(resultCode(map))) {
            return
        }
        helper?.quitLoginPage()
        finishPending(map)
    }

    /**
     * Returns true when an environment check was waiting and took this callback, so the token
     * listener must not also treat it as an authorization result.
     */
    private fun finishPendingEnvironment(raw: String): Boolean {
        val result = pendingEnvironmentResult ?: return false
        pendingEnvironmentResult = null
        val map = parseResult(raw)
        mainHandler.post { result.success(map) }
        return true
    }

    /**
     * Prefers code over resultCode and returns an empty string when neither exists; for
     * {"resultCode":"X"} it returns "X".
     */
    private fun resultCode(result: Map<String, Any?>): String {
        return result["code"]?.toString() ?: result["resultCode"]?.toString().orEmpty()
    }

    private fun drawable(authContext: Context, name: String): Drawable? {
        // getIdentifier returns 0 for an unknown name, which becomes null here.
        val id = authContext.resources.getIdentifier(name, "drawable", authContext.packageName)
        return if (id == 0) null else authContext.getDrawable(id)
    }

    private fun dp(authContext: Context, value: Int): Int {
        // Adding 0.5 rounds to the nearest pixel: 48 dp at density 2.75 gives 132.5, which
        // truncates to 132.
        return (value * authContext.resources.displayMetrics.density + 0.5f).toInt()
    }

    /**
     * Always answers true, even when nothing is waiting or the helper is null; a waiting authorize
     * request is ended with a fixed code and message.
     */
    private fun dismiss(result: Result) {
        helper?.quitLoginPage()
        finishPending(mapOf("code" to "700000", "message" to "用户取消"))
        result.success(true)
    }

    /**
     * Clears the slot before posting, so a second caller in the same flow finds nothing and
     * returns.
     */
    private fun finishPending(value: Map<String, Any?>) {
        val result = pendingResult ?: return
        pendingResult = null
        mainHandler.post { result.success(value) }
    }

    /**
     * Copies the top-level JSON keys in their original order, and nested values stay org.json
     * objects. Input that is not a JSON object yields an empty code and the raw text as the
     * message.
     */
    fun parseResult(raw: String): Map<String, Any?> {
        return try {
            val json = JSONObject(raw)
            val map = linkedMapOf<String, Any?>()
            json.keys().forEach { key -> map[key] = json.opt(key) }
            map
        } catch (_: Exception) {
            mapOf("code" to "", "message" to raw)
        }
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    /**
     * A configuration change detaches and then reattaches the activity; in between, authorize uses
     * the application context.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        activity = null
    }
}
