/*
 * Bridges a Flutter method channel to the ad SDK so Dart can initialize it once and show one
 * rewarded video at a time, and it registers a platform view factory for feed ads. A showRewarded
 * call stores its Result in pendingResult, starts a load with a timeout, and shows the ad once it
 * is loaded and ready. Interaction callbacks set shared outcome flags, and the request finishes on
 * close, either at once when a reward or completion is already known or after a short grace delay.
 * Progress is sent back to Dart as "adEvent" calls, and activity and engine lifecycle events
 * re-show or fail the pending request.
 */
package com.melvolor.gromore_reward

import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdConfig
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTCustomController
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class GroMoreRewardPlugin :
    FlutterPlugin,
    MethodCallHandler,
    ActivityAware {
    private lateinit var applicationContext: Context
    private lateinit var channel: MethodChannel
    private lateinit var feedViewFactory: GroMoreFeedAdViewFactory
    private var activity: Activity? = null
    /**
     * The Result of the one initialize call in flight. Non-null means initialization is under way,
     * and other initialize calls are refused.
     */
    private var initializingResult: Result? = null
    /**
     * The Result of the one rewarded request in flight, from the load until it finishes. While it
     * is set, showRewarded refuses new requests, and the finish helpers reply to it only once.
     */
    private var pendingResult: Result? = null
    private var initializedAppId: String? = null
    private var rewardVideoAd: TTRewardVideoAd? = null
    /**
     * Outcome flags for the current request. They are reset when a request starts and in
     * destroyAd. adInvalid overrides the other two when the result is built.
     */
    private var rewardValid: Boolean = false
    private var videoCompleted: Boolean = false
    private var adInvalid: Boolean = false
    private var adClosed: Boolean = false
    /**
     * Set once showRewardVideoAd has been called, so repeated load and cache callbacks cannot show
     * the ad twice and a late timeout is ignored.
     */
    private var showingAd: Boolean = false
    /**
     * Each of these once-only flags keeps its stage from being reported to Dart more than once per
     * request.
     */
    private var loadedReported: Boolean = false
    private var shownReported: Boolean = false
    private var completeReported: Boolean = false
    private var cancelReported: Boolean = false

    /**
     * Main-thread handler that runs the timeout, the close grace delay and outgoing channel calls.
     */
    private val mainHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Runs CLOSE_CALLBACK_GRACE_MILLIS after a close and settles with whatever flags have arrived.
     * No reward and no completion gives completed=false with shouldVerify=true, and a skip or
     * video error gives false for both.
     */
    private val finishAfterClose =
        Runnable {
            if (pendingResult != null && adClosed) {
                finishSuccess(completed = videoCompleted || rewardValid)
            }
        }
    /**
     * Fails the request if nothing has been shown after LOAD_TIMEOUT_MILLIS. showIfReady removes
     * this runnable, so it only fires while the ad is still loading or is not ready.
     */
    private val loadTimeout =
        Runnable {
            if (pendingResult != null && !showingAd) {
                reportEvent(stage = "load_failed", errorCode = "timeout")
                finishWithError(
                    code = "LOAD_TIMEOUT",
                    message = "激励广告加载超时",
                    details = null,
                )
            }
        }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        applicationContext = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, CHANNEL_NAME)
        channel.setMethodCallHandler(this)

        // The feed factory counts the SDK as ready only after an initialize has fully succeeded,
        // because initializedAppId is set early and initializingResult is cleared only on success
        // or failure.
        feedViewFactory =
            GroMoreFeedAdViewFactory(
                messenger = binding.binaryMessenger,
                activityProvider = { activity },
                sdkReady = {
                    initializedAppId != null &&
                        initializingResult == null &&
                        TTAdSdk.isSdkReady()
                },
            )
        binding.platformViewRegistry.registerViewFactory("com.melvolor/gromore_feed", feedViewFactory)
    }

    override fun onMethodCall(
        call: MethodCall,
        result: Result,
    ) {
        when (call.method) {
            "initialize" -> initialize(call, result)
            "showRewarded" -> showRewarded(call, result)
            else -> result.notImplemented()
        }
    }

    private fun initialize(
        call: MethodCall,
        result: Result,
    ) {
        // A missing or blank appId becomes the empty string and is rejected.
        val appId = call.argument<String>("appId")?.trim().orEmpty()
        if (appId.isEmpty()) {
            result.error("INVALID_ARGUMENT", "appId 不能为空", null)
            return
        }

        // Repeating a successful initialize with the same appId answers true without starting the
        // SDK again.
        if (TTAdSdk.isSdkReady() && initializedAppId == appId) {
            result.success(true)
            return
        }

        if (initializingResult != null) {
            result.error("INITIALIZING", "GroMore SDK 正在初始化", null)
            return
        }

        // Once an appId has been accepted, a different one is refused, because initializedAppId is
        // only cleared when startup fails.
        if (initializedAppId != null && initializedAppId != appId) {
            result.error("APP_ID_CHANGED", "GroMore SDK 不支持运行时切换 appId", null)
            return
        }

        // Recorded before startup so concurrent calls hit the checks above. The fail callback
        // clears initializedAppId so a later retry is allowed.
        initializingResult = result
        initializedAppId = appId

        val appName =
            applicationContext.applicationInfo
                .loadLabel(applicationContext.packageManager)
                .toString()
        val config =
            TTAdConfig
                .Builder()
                .appId(appId)
                .appName(appName)
                .debug((applicationContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
                .useMediation(true)
                .customController(
                    object : TTCustomController() {
                        // Tells the SDK it may not use external-storage writes.
                        override fun isCanUseWriteExternal(): Boolean = false
                    },
                ).build()

        TTAdSdk.init(applicationContext, config)
        TTAdSdk.start(
            object : TTAdSdk.Callback {
                override fun success() {
                    // The SDK callback is moved onto the main thread before it replies to the
                    // Result and changes the shared fields.
                    applicationContext.mainExecutor.execute {
                        initializingResult?.success(true)
                        initializingResult = null
                    }
                }

                override fun fail(
                    code: Int,
                    message: String?,
                ) {
                    applicationContext.mainExecutor.execute {
                        initializedAppId = null
                        // The SDK's numeric code becomes the error details, and its message may be
                        // null.
                        initializingResult?.error("INIT_FAILED", message, code)
                        initializingResult = null
                    }
                }
            },
        )
    }

    private fun showRewarded(
        call: MethodCall,
        result: Result,
    ) {
        val currentActivity = activity
        if (!TTAdSdk.isSdkReady()) {
            result.error("NOT_INITIALIZED", "GroMore SDK 尚未初始化", null)
            return
        }
        if (currentActivity == null) {
            result.error("NO_ACTIVITY", "当前没有可展示广告的 Activity", null)
            return
        }
        if (pendingResult != null) {
            result.error("AD_IN_PROGRESS", "已有激励广告正在加载或展示", null)
            return
        }

        val placementId = call.argument<String>("placementId")?.trim().orEmpty()
        val userId = call.argument<String>("userId")?.trim().orEmpty()
        val customData = call.argument<String>("customData")?.trim().orEmpty()
        val rewardName = call.argument<String>("rewardName")?.trim().orEmpty()
        val rewardAmount = call.argument<Int>("rewardAmount") ?: 0
        // All four strings must be non-blank after trimming, and the amount must be positive. A
        // missing rewardAmount defaults to 0 and fails here.
        if (placementId.isEmpty() || userId.isEmpty() || customData.isEmpty() || rewardName.isEmpty() || rewardAmount <= 0) {
            result.error("INVALID_ARGUMENT", "激励广告参数不完整", null)
            return
        }

        // pendingResult must be set before rewardLoadListener() is built at the load call, because
        // the listener captures it as its request identity.
        pendingResult = result
        rewardValid = false
        videoCompleted = false
        adInvalid = false
        adClosed = false
        loadedReported = false
        shownReported = false
        completeReported = false
        cancelReported = false

        val mediationAdSlot =
            MediationAdSlot
                .Builder()
                .setRewardName(rewardName)
                .setRewardAmount(rewardAmount)
                .setExtraObject("gromoreExtra", customData)
                .build()

        val adSlot =
            AdSlot
                .Builder()
                .setCodeId(placementId)
                .setOrientation(1)
                .setUserID(userId)
                .setRewardName(rewardName)
                .setRewardAmount(rewardAmount)
                .setMediationAdSlot(mediationAdSlot)
                .build()

        val adNative = TTAdSdk.getAdManager().createAdNative(currentActivity)
        // The timeout is posted before the load starts, so a load that reports back synchronously
        // can still cancel it in showIfReady.
        mainHandler.postDelayed(loadTimeout, LOAD_TIMEOUT_MILLIS)
        adNative.loadRewardVideoAd(adSlot, rewardLoadListener())
    }

    /**
     * Each load gets its own listener. Callbacks whose captured request no longer matches
     * pendingResult are ignored, and any ad they deliver is destroyed.
     */
    private fun rewardLoadListener(): TTAdNative.RewardVideoAdListener =
        object : TTAdNative.RewardVideoAdListener {
            // The request this load belongs to. Callbacks that arrive after it ended, by timeout,
            // error or detach, leave any newer request alone.
            private val request = pendingResult

            override fun onError(
                code: Int,
                message: String?,
            ) {
                if (pendingResult !== request) return
                reportEvent(stage = "load_failed", errorCode = code.toString())
                finishWithError("LOAD_FAILED", message ?: "激励广告加载失败", code)
            }

            override fun onRewardVideoAdLoad(ad: TTRewardVideoAd?) {
                if (pendingResult !== request) {
                    ad?.mediationManager?.destroy()
                    return
                }
                // A null ad fails the pending request.
                if (ad == null) {
                    reportEvent(stage = "load_failed", errorCode = "empty")
                    finishWithError("EMPTY_AD", "GroMore 返回了空广告对象", null)
                    return
                }

                rewardVideoAd = ad
                ad.setRewardAdInteractionListener(rewardInteractionListener())
                showIfReady(ad)
            }

            // This overload has no ad argument, so it retries the show with the ad stored by
            // onRewardVideoAdLoad, if there is one.
            override fun onRewardVideoCached() {
                if (pendingResult === request) rewardVideoAd?.let(::showIfReady)
            }

            override fun onRewardVideoCached(ad: TTRewardVideoAd?) {
                if (pendingResult !== request) {
                    ad?.mediationManager?.destroy()
                    return
                }
                // An ad first seen here gets the interaction listener, so its close ends the request.
                if (ad != null && ad !== rewardVideoAd) ad.setRewardAdInteractionListener(rewardInteractionListener())
                // A null ad keeps the previously stored one.
                rewardVideoAd = ad ?: rewardVideoAd
                rewardVideoAd?.let(::showIfReady)
            }
        }

    /**
     * Shows the ad only when there is an activity, a request is waiting, nothing is showing yet,
     * and mediation does not report the ad as not ready. A missing mediation manager or readiness
     * value does not block the show. An early return leaves the ad stored, so a later cache
     * callback or activity attach retries it.
     */
    private fun showIfReady(ad: TTRewardVideoAd) {
        val currentActivity = activity ?: return
        if (pendingResult == null || showingAd) return
        if (ad.mediationManager?.isReady == false) return

        showingAd = true
        if (!loadedReported) {
            loadedReported = true
            reportEvent(stage = "loaded")
        }
        mainHandler.removeCallbacks(loadTimeout)
        ad.showRewardVideoAd(currentActivity)
    }

    /**
     * These callbacks write the shared outcome flags directly. A finish can only happen while
     * pendingResult is set, and finishWhenReady needs the close first.
     */
    private fun rewardInteractionListener(): TTRewardVideoAd.RewardAdInteractionListener =
        object : TTRewardVideoAd.RewardAdInteractionListener {
            override fun onAdShow() {
                if (!shownReported) {
                    shownReported = true
                    reportEvent(stage = "shown")
                }
            }

            override fun onAdVideoBarClick() {}

            // Example: a close followed 300 ms later by onRewardArrived(true) finishes with
            // completed=true. A close with no reward settles at 800 ms through finishAfterClose.
            override fun onAdClose() {
                adClosed = true
                // 关闭后延迟结算，期间到达的奖励回调仍可生效。
                scheduleFinishAfterClose()
            }

            override fun onVideoComplete() {
                videoCompleted = true
                if (!completeReported) {
                    completeReported = true
                    reportEvent(stage = "completed")
                }
                finishWhenReady()
            }

            // After a video error, the close can only finish through the grace runnable, and the
            // result will have completed=false and shouldVerify=false.
            override fun onVideoError() {
                adInvalid = true
                rewardValid = false
                videoCompleted = false
            }

            override fun onRewardVerify(
                rewardVerify: Boolean,
                rewardAmount: Int,
                rewardName: String?,
                errorCode: Int,
                errorMsg: String?,
            ) {
                if (rewardVerify) {
                    rewardValid = true
                    finishWhenReady()
                }
            }

            override fun onRewardArrived(
                isRewardValid: Boolean,
                rewardType: Int,
                extraInfo: Bundle?,
            ) {
                // The value is assigned rather than OR-ed, so a later false arrival clears an
                // earlier true one.
                rewardValid = isRewardValid
                finishWhenReady()
            }

            override fun onSkippedVideo() {
                // A skip counts as a cancel only if neither a reward nor a completion has been
                // seen yet.
                if (!rewardValid && !videoCompleted) {
                    adInvalid = true
                    rewardValid = false
                    videoCompleted = false
                    reportCancelled(reason = "skip")
                }
            }
        }

    private fun reportCancelled(reason: String) {
        // No cancel is reported after completion has been reported, and at most one cancel is
        // reported per request.
        if (cancelReported || completeReported) return
        cancelReported = true
        reportEvent(stage = "cancelled", errorCode = reason)
    }

    private fun reportEvent(
        stage: String,
        errorCode: String? = null,
    ) {
        val arguments =
            hashMapOf<String, Any>(
                "stage" to stage,
            )
        errorCode?.let { arguments["errorCode"] = it }
        // Posted to the main thread, where the Flutter channel expects invokeMethod to be called.
        mainHandler.post {
            channel.invokeMethod("adEvent", arguments)
        }
    }

    /**
     * completed is forced false whenever adInvalid is set. shouldVerify is the negation of
     * adInvalid, so a skipped ad yields {completed: false, shouldVerify: false}.
     */
    private fun finishSuccess(completed: Boolean) {
        pendingResult?.success(
            mapOf(
                "completed" to (completed && !adInvalid),
                "shouldVerify" to !adInvalid,
            ),
        )
        pendingResult = null
        destroyAd()
    }

    /**
     * Finishes early only after the close, so a reward or completion that arrives mid-video waits
     * until the user closes the ad.
     */
    private fun finishWhenReady() {
        if (pendingResult != null &&
            adClosed &&
            !adInvalid &&
            (videoCompleted || rewardValid)
        ) {
            finishSuccess(completed = true)
        }
    }

    private fun scheduleFinishAfterClose() {
        // Removing the runnable first keeps repeated closes from stacking several grace runnables.
        // The immediate check then covers flags that were already set before the close.
        mainHandler.removeCallbacks(finishAfterClose)
        mainHandler.postDelayed(finishAfterClose, CLOSE_CALLBACK_GRACE_MILLIS)
        finishWhenReady()
    }

    private fun finishWithError(
        code: String,
        message: String?,
        details: Any?,
    ) {
        // With no pending request nothing is replied, but destroyAd still runs and resets every
        // flag.
        pendingResult?.error(code, message, details)
        pendingResult = null
        destroyAd()
    }

    /**
     * Clears both delayed runnables and all per-request state, so the next showRewarded starts
     * clean.
     */
    private fun destroyAd() {
        mainHandler.removeCallbacks(loadTimeout)
        mainHandler.removeCallbacks(finishAfterClose)
        rewardVideoAd?.mediationManager?.destroy()
        rewardVideoAd = null
        rewardValid = false
        videoCompleted = false
        adInvalid = false
        adClosed = false
        showingAd = false
        loadedReported = false
        shownReported = false
        completeReported = false
        cancelReported = false
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        feedViewFactory.attachActivity(binding.activity)
        // 绑定 Activity 后展示已加载的广告。
        rewardVideoAd?.let(::showIfReady)
    }

    /**
     * A configuration-change detach keeps the pending request alive, and reattaching retries the
     * show.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        feedViewFactory.detachActivity()
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
        feedViewFactory.attachActivity(binding.activity)
        rewardVideoAd?.let(::showIfReady)
    }

    override fun onDetachedFromActivity() {
        feedViewFactory.detachActivity()
        activity = null
        // A real activity detach fails any pending request and destroys the loaded ad.
        finishWithError("ACTIVITY_DESTROYED", "广告展示页面已销毁", null)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        feedViewFactory.dispose()
        channel.setMethodCallHandler(null)
        // Both in-flight Results are failed so Dart callers are not left waiting after the engine
        // goes away.
        initializingResult?.error("ENGINE_DETACHED", "Flutter 引擎已销毁", null)
        initializingResult = null
        finishWithError("ENGINE_DETACHED", "Flutter 引擎已销毁", null)
    }

    companion object {
        private const val CHANNEL_NAME = "com.melvolor/gromore_reward"
        /**
         * The load timeout is 5 seconds, and the grace delay for late reward callbacks after a
         * close is 800 ms.
         */
        private const val LOAD_TIMEOUT_MILLIS = 5_000L
        private const val CLOSE_CALLBACK_GRACE_MILLIS = 800L
    }
}
