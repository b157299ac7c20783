// Stand-in for the Pangle / GroMore ad SDK's public types (an ad service no registry here serves).
package com.bytedance.sdk.openadsdk

import android.app.Activity
import android.os.Bundle
import android.view.View
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot
import com.bytedance.sdk.openadsdk.mediation.ad.MediationExpressRenderListener
import com.bytedance.sdk.openadsdk.mediation.ad.MediationManager

open class TTCustomController {
    open fun isCanUseWriteExternal(): Boolean = true
}

class TTAdConfig private constructor(val appId: String) {
    class Builder {
        private var appId = ""
        fun appId(value: String) = apply { appId = value }
        /**
         * Only appId reaches the built config here; appName, debug, useMediation and
         * customController drop their values, while the SDK's builder keeps them.
         */
        fun appName(value: String) = this
        fun debug(value: Boolean) = this
        fun useMediation(value: Boolean) = this
        fun customController(value: TTCustomController) = this
        fun build() = TTAdConfig(appId)
    }
}

class AdSlot private constructor(val codeId: String, val expressWidthDp: Float) {
    class Builder {
        private var codeId = ""
        private var expressWidthDp = 0f
        fun setCodeId(value: String) = apply { codeId = value }
        /**
         * Only codeId and the express width reach the slot; the other setters ignore their values,
         * which the SDK's builder keeps in the AdSlot.
         */
        fun setOrientation(value: Int) = this
        fun setUserID(value: String) = this
        fun setRewardName(value: String) = this
        fun setRewardAmount(value: Int) = this
        fun setAdCount(value: Int) = this
        fun setImageAcceptedSize(width: Int, height: Int) = this
        fun setExpressViewAcceptedSize(width: Float, height: Float) = apply { expressWidthDp = width }
        fun setMediationAdSlot(value: MediationAdSlot) = this
        fun build() = AdSlot(codeId, expressWidthDp)
    }
}

interface TTAdNative {
    interface RewardVideoAdListener {
        fun onError(code: Int, message: String?)
        fun onRewardVideoAdLoad(ad: TTRewardVideoAd?)
        fun onRewardVideoCached()
        fun onRewardVideoCached(ad: TTRewardVideoAd?)
    }

    interface FeedAdListener {
        fun onError(code: Int, message: String?)
        fun onFeedAdLoad(ads: MutableList<TTFeedAd>?)
    }

    fun loadRewardVideoAd(slot: AdSlot, listener: RewardVideoAdListener)
    fun loadFeedAd(slot: AdSlot, listener: FeedAdListener)
}

interface TTRewardVideoAd {
    interface RewardAdInteractionListener {
        fun onAdShow()
        fun onAdVideoBarClick()
        fun onAdClose()
        fun onVideoComplete()
        fun onVideoError()
        fun onRewardVerify(rewardVerify: Boolean, rewardAmount: Int, rewardName: String?, errorCode: Int, errorMsg: String?)
        fun onRewardArrived(isRewardValid: Boolean, rewardType: Int, extraInfo: Bundle?)
        fun onSkippedVideo()
    }

    val mediationManager: MediationManager?
    fun setRewardAdInteractionListener(listener: RewardAdInteractionListener)
    fun showRewardVideoAd(activity: Activity)
}

interface TTAdDislike {
    interface DislikeInteractionCallback {
        fun onSelected(position: Int, value: String?, enforce: Boolean)
        fun onCancel()
        fun onShow()
    }
}

interface TTFeedAd {
    val mediationManager: MediationManager?
    val adView: View?
    fun setDislikeCallback(activity: Activity, callback: TTAdDislike.DislikeInteractionCallback)
    fun setExpressRenderListener(listener: MediationExpressRenderListener)
    fun render()
    fun destroy()
}
