// Stand-in for the Pangle / GroMore ad SDK (an ad service no registry here serves): no real ads and
// no network. start succeeds once init was given an app id; a rewarded ad loads, is cached shortly
// after, and when shown plays a plain full-screen page for VIDEO_MS (a back press closes it early),
// then reports the video complete, a valid reward and the close; a feed ad renders as a plain
// express view FEED_HEIGHT_DP high, whose resume counts as shown, whose body click reports a click
// and whose "×" closes it. Every callback comes on the main thread.
package com.bytedance.sdk.openadsdk

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.bytedance.sdk.openadsdk.mediation.ad.MediationExpressRenderListener
import com.bytedance.sdk.openadsdk.mediation.ad.MediationManager

object TTAdSdk {
    internal const val VIDEO_MS = 3_000L
    internal const val CACHE_MS = 300L
    internal const val FEED_HEIGHT_DP = 180
    internal val main = Handler(Looper.getMainLooper())
    internal var config: TTAdConfig? = null
    internal var ready = false

    interface Callback {
        fun success()
        fun fail(code: Int, message: String?)
    }

    @JvmStatic
    fun init(context: Context, config: TTAdConfig) {
        this.config = config
    }

    @JvmStatic
    fun start(callback: Callback) {
        main.post {
            ready = config?.appId?.isNotEmpty() == true
            if (ready) callback.success() else callback.fail(4000, "init 未设置 appId")
        }
    }

    @JvmStatic
    fun isSdkReady() = ready

    @JvmStatic
    fun getAdManager() = TTAdManager()
}

class TTAdManager internal constructor() {
    fun createAdNative(activity: Activity): TTAdNative = AdNative(activity)
}

private class AdNative(private val activity: Activity) : TTAdNative {
    override fun loadRewardVideoAd(slot: AdSlot, listener: TTAdNative.RewardVideoAdListener) {
        TTAdSdk.main.post {
            val ad = RewardVideoAd(slot.codeId)
            listener.onRewardVideoAdLoad(ad)
            TTAdSdk.main.postDelayed({
                ad.manager.isReady = true
                listener.onRewardVideoCached(ad)
            }, TTAdSdk.CACHE_MS)
        }
    }

    override fun loadFeedAd(slot: AdSlot, listener: TTAdNative.FeedAdListener) {
        TTAdSdk.main.post { listener.onFeedAdLoad(mutableListOf(FeedAd(activity, slot))) }
    }
}

internal class RewardVideoAd(slotId: String) : TTRewardVideoAd {
    var listener: TTRewardVideoAd.RewardAdInteractionListener? = null
    private var page: Dialog? = null
    private val playThrough = Runnable {
        listener?.onVideoComplete()
        listener?.onRewardArrived(true, 0, Bundle())
        close()
    }
    val manager = object : MediationManager(slotId) {
        override fun destroy() {
            TTAdSdk.main.removeCallbacks(playThrough)
            page?.dismiss()
            page = null
            listener = null
        }
    }
    override val mediationManager: MediationManager get() = manager

    override fun setRewardAdInteractionListener(listener: TTRewardVideoAd.RewardAdInteractionListener) {
        this.listener = listener
    }

    override fun showRewardVideoAd(activity: Activity) {
        page = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen).apply {
            setContentView(TextView(activity).apply {
                text = "激励视频播放中"
                gravity = Gravity.CENTER
                setTextColor(Color.WHITE)
            })
            setOnCancelListener { TTAdSdk.main.removeCallbacks(playThrough); close() }
            show()
        }
        manager.showEcpm = manager.bestEcpm
        TTAdSdk.main.post { listener?.onAdShow() }
        TTAdSdk.main.postDelayed(playThrough, TTAdSdk.VIDEO_MS)
    }

    private fun close() {
        val shown = page ?: return
        page = null
        shown.dismiss()
        listener?.onAdClose()
    }
}

private class FeedAd(private val activity: Activity, private val slot: AdSlot) : TTFeedAd {
    private var renderListener: MediationExpressRenderListener? = null
    private var dislike: TTAdDislike.DislikeInteractionCallback? = null
    override var adView: View? = null
    override val mediationManager = object : MediationManager(slot.codeId) {
        override fun onResume() {
            if (showEcpm != null) return
            showEcpm = bestEcpm
            TTAdSdk.main.post { renderListener?.onAdShow() }
        }
    }

    override fun setDislikeCallback(activity: Activity, callback: TTAdDislike.DislikeInteractionCallback) {
        dislike = callback
    }

    override fun setExpressRenderListener(listener: MediationExpressRenderListener) {
        renderListener = listener
    }

    override fun render() {
        TTAdSdk.main.post {
            val density = activity.resources.displayMetrics.density
            val view = FrameLayout(activity).apply {
                setBackgroundColor(0xFFE8EEF7.toInt())
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (TTAdSdk.FEED_HEIGHT_DP * density).toInt())
                setOnClickListener { renderListener?.onAdClick() }
                addView(TextView(activity).apply { text = "广告" })
                addView(TextView(activity).apply {
                    text = "×"
                    // The × reports onSelected at once with a fixed reason. The SDK instead shows
                    // its dislike dialog in the activity given to setDislikeCallback, which this
                    // stub ignores, and then reports the user's choice.
                    setOnClickListener { dislike?.onSelected(0, "不感兴趣", false) }
                }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END))
            }
            adView = view
            mediationManager.isReady = true
            renderListener?.onRenderSuccess(view, slot.expressWidthDp, TTAdSdk.FEED_HEIGHT_DP.toFloat(), true)
        }
    }

    /**
     * destroy here only drops the two listeners and leaves adView set, whereas the SDK's destroy
     * releases the ad.
     */
    override fun destroy() {
        renderListener = null
        dislike = null
    }
}
