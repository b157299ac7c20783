// Stand-in for the Umeng verify SDK (a sign-in service no registry here serves). It answers as the
// SDK does on a phone whose carrier offers one-tap login: once the SDK info is set, the environment
// check and the pre-login succeed, and getLoginToken shows a plain login page made from the given
// settings and custom views. Its login button answers with a fresh token; a back press goes to the
// click listener as 700000 and a custom view's click to its custom interface. Every answer is JSON
// with "code" and "msg", delivered on the main thread.
package com.umeng.umverify

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.umeng.umverify.listener.UMAuthUIControlClickListener
import com.umeng.umverify.listener.UMPreLoginResultListener
import com.umeng.umverify.listener.UMTokenResultListener
import com.umeng.umverify.view.UMAuthRegisterViewConfig
import com.umeng.umverify.view.UMAuthUIConfig
import java.util.UUID
import org.json.JSONObject

class UMVerifyHelper private constructor(private val listener: UMTokenResultListener) {
    private val main = Handler(Looper.getMainLooper())
    private var sdkInfo = ""
    private var clickListener: UMAuthUIControlClickListener? = null
    private var uiConfig: UMAuthUIConfig? = null
    private val customViews = LinkedHashMap<String, UMAuthRegisterViewConfig>()
    private var page: Dialog? = null

    fun setAuthSDKInfo(info: String) {
        sdkInfo = info
    }

    fun setUIClickListener(listener: UMAuthUIControlClickListener) {
        clickListener = listener
    }

    fun setAuthUIConfig(config: UMAuthUIConfig) {
        uiConfig = config
    }

    fun expandAuthPageCheckedScope(expand: Boolean) = Unit

    fun removeAuthRegisterViewConfig() = customViews.clear()

    fun addAuthRegistViewConfig(id: String, config: UMAuthRegisterViewConfig) {
        customViews[id] = config
    }

    private fun answer(code: String, msg: String) = JSONObject().put("code", code).put("msg", msg)

    private val unconfigured get() = answer("600017", "AppID、Appkey解析失败").toString()

    fun checkEnvAvailable(type: Int) {
        main.post {
            if (sdkInfo.isEmpty()) listener.onTokenFailed(unconfigured)
            else listener.onTokenSuccess(answer("600024", "终端支持认证").toString())
        }
    }

    fun accelerateLoginPage(timeout: Int, preLogin: UMPreLoginResultListener) {
        main.post {
            if (sdkInfo.isEmpty()) preLogin.onTokenFailed(VENDOR, unconfigured) else preLogin.onTokenSuccess(VENDOR)
        }
    }

    fun getLoginToken(context: Context, timeout: Int) {
        main.post {
            if (sdkInfo.isEmpty()) return@post listener.onTokenFailed(unconfigured)
            showPage(context)
            listener.onTokenSuccess(answer("600001", "唤起授权页成功").toString())
        }
    }

    fun quitLoginPage() {
        page?.dismiss()
        page = null
    }

    private fun showPage(context: Context) {
        val config = uiConfig
        val column = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        column.addView(TextView(context).apply {
            text = "138****0000"
            config?.get<Int>("numberColor")?.let(::setTextColor)
            config?.get<Int>("numberSizeDp")?.let { textSize = it.toFloat() }
        })
        column.addView(Button(context).apply {
            text = config?.get<String>("logBtnText") ?: "本机号码一键登录"
            config?.get<Int>("logBtnTextColor")?.let(::setTextColor)
            config?.get<Drawable>("logBtnBackgroundDrawable")?.let { background = it }
            setOnClickListener {
                val token = answer("600000", "获取token成功").put("token", UUID.randomUUID().toString())
                listener.onTokenSuccess(token.toString())
            }
        })
        val root = RelativeLayout(context)
        root.addView(column, RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { addRule(RelativeLayout.CENTER_IN_PARENT) })
        customViews.values.forEach { custom ->
            val view = custom.view ?: return@forEach
            (view.parent as? ViewGroup)?.removeView(view)
            view.setOnClickListener { custom.customInterface?.onClick(context) }
            root.addView(view)
        }
        page = Dialog(context, android.R.style.Theme_Light_NoTitleBar_Fullscreen).apply {
            setContentView(root)
            setOnCancelListener { clickListener?.onClick("700000", context, answer("700000", "用户取消").toString()) }
            show()
        }
    }

    companion object {
        private const val VENDOR = "CMCC"

        @JvmStatic
        fun getInstance(context: Context, listener: UMTokenResultListener) = UMVerifyHelper(listener)
    }
}
