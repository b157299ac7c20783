/*
 * Hosts one feed ad inside a Flutter platform view and runs it through a one-shot lifecycle
 * controlled over a per-view method channel. Dart calls setActive, load and dispose. load
 * validates the creation arguments, arms a timeout and requests one ad, and every ad callback is
 * moved onto the main thread. The ad is then rendered, measured at the requested width, checked
 * against the max height and reported as loaded. syncVisibility attaches the rendered view to the
 * container only while the view is active, the host is resumed and the container is laid out tall
 * enough, and removes it otherwise. Any failure or close goes through finish, which sets terminal,
 * releases the ad and sends one terminal event, after which no further load is possible.
 */
package com.melvolor.gromore_reward

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdDislike
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTFeedAd
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot
import com.bytedance.sdk.openadsdk.mediation.ad.MediationExpressRenderListener
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import kotlin.math.roundToInt

/**
 * Arguments are read once at construction. activityProvider and sdkReady are queried at load time,
 * and onDisposed is invoked from dispose so the owner can drop its reference.
 */
internal class GroMoreFeedAdView(
    context: Context,
    messenger: BinaryMessenger,
    viewId: Int,
    arguments: Map<*, *>?,
    private val activityProvider: () -> Activity?,
    private val sdkReady: () -> Boolean,
    hostResumed: Boolean,
    private val onDisposed: (GroMoreFeedAdView) -> Unit
) : PlatformView, MethodChannel.MethodCallHandler {
    /**
     * The channel name is scoped by viewId, so each platform view instance gets its own handler
     * and event stream.
     */
    private val channel = MethodChannel(messenger, "com.melvolor/gromore_feed/$viewId")
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A missing or blank placementId or requestId becomes an empty string, which load rejects with
     * INVALID_ARGUMENT.
     */
    private val placementId = (arguments?.get("placementId") as? String)?.trim().orEmpty()
    private val requestId = (arguments?.get("requestId") as? String)?.trim().orEmpty()
    /**
     * Diagnostics are enabled only by a literal true; any other value, including the string
     * "true", leaves them off.
     */
    private val diagnosticsEnabled = arguments?.get("diagnosticsEnabled") == true
    private var diagnosticDimensions: Map<String, Any> = emptyMap()
    /**
     * A missing width becomes 0.0, which fails the load validation.
     */
    private val widthDp = (arguments?.get("width") as? Number)?.toDouble() ?: 0.0
    private val maxHeightDp = (arguments?.get("maxHeight") as? Number)?.toDouble() ?: 0.0
    /**
     * A missing timeout defaults to 8000 ms, and every value is clamped to 1–30 s: 500 becomes
     * 1000 and 60000 becomes 30000. Fractional numbers are truncated by toLong.
     */
    private val timeoutMs = ((arguments?.get("timeoutMs") as? Number)?.toLong() ?: 8_000L)
        .coerceIn(1_000L, 30_000L)
    private val density = context.resources.displayMetrics.density
    /**
     * The container starts invisible and reports its size and attach changes back to this view, so
     * visibility is re-evaluated.
     */
    private val container = GroMoreFeedAdViewContainer(context, this).apply {
        visibility = View.INVISIBLE
        clipChildren = true
    }

    private var active = arguments?.get("active") == true
    private var hostResumed = hostResumed
    private var disposed = false
    /**
     * terminal is set by finish or dispose. It blocks further loads, makes callbacks from the old
     * ad no-ops and prevents the ad from showing again.
     */
    private var terminal = false
    /**
     * Makes load one-shot, so a second load returns false even if the first ended in a validation
     * failure.
     */
    private var attempted = false
    private var loaded = false
    private var impressionReported = false
    private var diagnosticMetadata: Map<String, String>? = null
    private var ad: TTFeedAd? = null
    private var adView: View? = null
    /**
     * The measured pixel height of the rendered view, used both as the child's height and as the
     * minimum container height for showing.
     */
    private var adHeightPx = 0
    /**
     * Posted when a request starts and removed on success or release, so it fires only if no
     * outcome arrived in time.
     */
    private val timeout = Runnable { fail("LOAD_TIMEOUT") }

    init {
        if (diagnosticsEnabled) {
            runCatching {
                diagnosticDimensions = diagnosticDimensions + mapOf(
                    "requestedWidthDp" to widthDp,
                    "maxHeightDp" to maxHeightDp,
                    "density" to density.toDouble()
                )
            }
        }
        channel.setMethodCallHandler(this)
    }

    override fun getView(): View = container

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "setActive" -> {
                // Any value other than an explicit true deactivates the view; syncVisibility then
                // shows or hides the ad immediately.
                active = call.argument<Boolean>("active") == true
                syncVisibility()
                result.success(null)
            }
            "load" -> result.success(load(call.argument<Boolean>("preload") == true))
            "dispose" -> {
                dispose()
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Returns true only when a request was handed to the SDK; false means the call was refused or
     * failed synchronously. A preload may proceed while inactive, but the host must still be
     * resumed.
     */
    private fun load(preload: Boolean): Boolean {
        // These early returns do not set attempted, so a call refused because the host is paused
        // or the view is inactive can be retried later.
        if (disposed || terminal || attempted || (!active && !preload) || !hostResumed) return false
        // Set before validation, so invalid arguments use up the single attempt and end in a
        // terminal failure.
        attempted = true
        if (placementId.isEmpty() ||
            requestId.isEmpty() ||
            !widthDp.isFinite() ||
            widthDp <= 0.0 ||
            widthDp > MAX_SIZE_DP
        ) {
            fail("INVALID_ARGUMENT")
            return false
        }
        if (!maxHeightDp.isFinite() || maxHeightDp <= 0.0) {
            fail("invalid_size")
            return false
        }
        if (!sdkReady()) {
            fail("NOT_INITIALIZED")
            return false
        }
        // An activity that is finishing or destroyed is treated as absent.
        val activity = activityProvider()
            ?.takeUnless { it.isFinishing || it.isDestroyed }
            ?: run {
                fail("NO_ACTIVITY")
                return false
            }

        // The timeout is armed before the SDK call, so it also covers a request whose callbacks
        // never arrive. A synchronous exception below goes through fail, which removes the
        // timeout.
        mainHandler.postDelayed(timeout, timeoutMs)
        return try {
            // The image size is given in pixels (360 dp at density 2.75 gives 990 px), while the
            // express size is given in dp with height 0.
            val slot = AdSlot.Builder()
                .setCodeId(placementId)
                .setAdCount(1)
                .setImageAcceptedSize(
                    (widthDp * density).roundToInt(),
                    (340 * density).roundToInt()
                )
                .setExpressViewAcceptedSize(widthDp.toFloat(), 0f)
                .setMediationAdSlot(
                    MediationAdSlot.Builder().setMuted(true).setVolume(0f).build()
                )
                .build()

            TTAdSdk.getAdManager().createAdNative(activity).loadFeedAd(
                slot,
                object : TTAdNative.FeedAdListener {
                    override fun onError(code: Int, message: String?) {
                        // SDK callbacks may arrive off the main thread, so every state change is
                        // routed through onMain.
                        onMain { fail(code.toString()) }
                    }

                    override fun onFeedAdLoad(ads: MutableList<TTFeedAd>?) {
                        onMain {
                            // An ad delivered after disposal or a terminal outcome is destroyed so
                            // its resources are released.
                            if (disposed || terminal) {
                                ads?.forEach(::destroyAd)
                                return@onMain
                            }
                            // A repeated delivery while an ad is already held keeps the current ad
                            // and destroys the others.
                            if (ad != null) {
                                ads?.filter { it !== ad }?.forEach(::destroyAd)
                                return@onMain
                            }
                            // Only the first ad is kept; any extra ads are destroyed at once.
                            val selected = ads?.firstOrNull()
                            ads?.drop(1)?.forEach(::destroyAd)
                            if (selected == null) {
                                fail("EMPTY_AD")
                                return@onMain
                            }
                            ad = selected
                            prepareAd(selected, activity)
                        }
                    }
                }
            )
            true
        } catch (_: RuntimeException) {
            fail("LOAD_EXCEPTION")
            false
        }
    }

    /**
     * Only express-rendered ads are accepted. Each callback is guarded by isCurrent so that events
     * from a released ad are ignored, and render is called after all listeners are set.
     */
    private fun prepareAd(candidate: TTFeedAd, activity: Activity) {
        try {
            if (candidate.mediationManager?.isExpress != true) {
                fail("UNSUPPORTED_RENDER_TYPE")
                return
            }
            candidate.setDislikeCallback(
                activity,
                object : TTAdDislike.DislikeInteractionCallback {
                    override fun onSelected(position: Int, value: String?, enforce: Boolean) {
                        // Choosing a dislike option ends the view with a closed event rather than
                        // a failure.
                        onMain { if (isCurrent(candidate)) finish("closed") }
                    }

                    override fun onCancel() = Unit

                    override fun onShow() = Unit
                }
            )
            candidate.setExpressRenderListener(object : MediationExpressRenderListener {
                override fun onRenderSuccess(
                    renderView: View?,
                    width: Float,
                    height: Float,
                    expressRender: Boolean
                ) {
                    onMain {
                        // The loaded check ignores a repeated render success for the same ad.
                        if (!isCurrent(candidate) || loaded) return@onMain
                        if (diagnosticsEnabled) {
                            runCatching {
                                diagnosticDimensions = diagnosticDimensions + mapOf(
                                    "callbackWidthRaw" to width.toDouble(),
                                    "callbackHeightRaw" to height.toDouble()
                                )
                            }
                        }
                        if (!expressRender) {
                            fail("UNSUPPORTED_RENDER_TYPE")
                            return@onMain
                        }
                        finishRendering(candidate)
                    }
                }

                override fun onRenderFail(renderView: View?, message: String?, code: Int) {
                    onMain { if (isCurrent(candidate)) fail(code.toString()) }
                }

                override fun onAdClick() {
                    onMain {
                        if (isCurrent(candidate) && canReportInteraction()) emit("click")
                    }
                }

                override fun onAdShow() {
                    onMain {
                        // The impression is reported at most once, and only while the ad is
                        // actually visible in the container.
                        if (!isCurrent(candidate) || !canReportInteraction()) return@onMain
                        if (!impressionReported) {
                            impressionReported = true
                            emit("impression")
                        }
                    }
                }
            })
            candidate.render()
        } catch (_: RuntimeException) {
            fail("RENDER_EXCEPTION")
        }
    }

    /**
     * Validates the SDK view, measures it at exactly the requested width, and converts the
     * measured height back to dp for the max-height check and the loaded event.
     */
    private fun finishRendering(candidate: TTFeedAd) {
        try {
            val view = candidate.adView
            // A view that already has a parent cannot be added to the container.
            if (view == null || view.parent != null) {
                fail("INVALID_AD_VIEW")
                return
            }
            if (diagnosticsEnabled) {
                // Captured before measure() so the SDK-provided values are recorded.
                runCatching {
                    diagnosticDimensions = diagnosticDimensions + buildMap<String, Any> {
                        put("viewClass", view.javaClass.name)
                        view.layoutParams?.let {
                            put("layoutWidthPx", it.width)
                            put("layoutHeightPx", it.height)
                        }
                        put("beforeMeasuredWidthPx", view.measuredWidth)
                        put("beforeMeasuredHeightPx", view.measuredHeight)
                    }
                }
            }
            // A positive layout height from the SDK is used as an exact height; otherwise the view
            // picks its own height under UNSPECIFIED.
            val provided = view.layoutParams?.height ?: 0
            // This check is done in pixels: at density 2.75, anything above 5500 px is rejected
            // before measuring.
            if (provided > density * MAX_SIZE_DP) {
                fail("INVALID_AD_HEIGHT")
                return
            }
            val heightSpec = if (provided > 0) {
                View.MeasureSpec.makeMeasureSpec(provided, View.MeasureSpec.EXACTLY)
            } else {
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            }
            view.measure(
                View.MeasureSpec.makeMeasureSpec((widthDp * density).roundToInt(), View.MeasureSpec.EXACTLY),
                heightSpec
            )
            // For example, 825 px at density 2.75 gives 300 dp. With a maxHeight of 250, this ends
            // in oversized_template.
            val measuredHeight = view.measuredHeight / density.toDouble()
            if (diagnosticsEnabled) {
                runCatching {
                    diagnosticDimensions = diagnosticDimensions + mapOf(
                        "measuredWidthPx" to view.measuredWidth,
                        "measuredHeightPx" to view.measuredHeight,
                        "heightDp" to measuredHeight
                    )
                }
            }
            if (!measuredHeight.isFinite() || measuredHeight <= 0.0 || measuredHeight > MAX_SIZE_DP) {
                fail("INVALID_AD_HEIGHT")
                return
            }
            if (measuredHeight > maxHeightDp) {
                fail("oversized_template")
                return
            }
            // State is set before loaded is emitted, so a Dart reaction to the event sees a loaded
            // view. The timeout is cancelled here, not when the SDK delivers the ad.
            adView = view
            adHeightPx = view.measuredHeight
            loaded = true
            mainHandler.removeCallbacks(timeout)
            emit("loaded", height = measuredHeight)
            syncVisibility()
        } catch (_: RuntimeException) {
            fail("RENDER_EXCEPTION")
        }
    }

    /**
     * Pausing the host also clears active, so after a resume Dart must call setActive again before
     * the ad reappears.
     */
    fun setHostResumed(value: Boolean) {
        hostResumed = value
        if (!value) active = false
        syncVisibility()
    }

    /**
     * Detaching the activity ends the view with ACTIVITY_DETACHED, unless it has already ended.
     */
    fun hostDetached() {
        if (!disposed && !terminal) fail("ACTIVITY_DETACHED")
    }

    internal fun syncVisibility() {
        val value = adView
        // The ad is hidden unless every condition holds. The height check allows one pixel of
        // slack: with adHeightPx 825, a 824 px container still shows the ad, but an 823 px one
        // hides it.
        if (disposed || terminal || !loaded || !active || !hostResumed ||
            !container.isAttachedToWindow || container.height <= 1 ||
            container.height + 1 < adHeightPx || container.width <= 1 || value == null
        ) {
            hideAd()
            return
        }
        // If the ad is already showing, nothing is done, which avoids a repeated onResume.
        if (value.parent === container && container.visibility == View.VISIBLE) return

        try {
            // Readiness is checked only before the first impression; once the ad has been shown,
            // it may be re-attached without this check.
            if (!impressionReported) {
                if (ad?.mediationManager?.isReady != true) {
                    fail("AD_EXPIRED")
                    return
                }
            }
            if (value.parent != null) {
                fail("INVALID_AD_VIEW")
                return
            }
            // The child fills the container width and uses the measured pixel height.
            container.addView(value, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, adHeightPx))
            container.visibility = View.VISIBLE
            ad?.mediationManager?.onResume()
        } catch (_: RuntimeException) {
            fail("SHOW_EXCEPTION")
        }
    }

    /**
     * Also called by the container on detach. onPause is sent only when a child was actually
     * attached.
     */
    internal fun hideAd() {
        container.visibility = View.INVISIBLE
        if (container.childCount == 0) return
        runCatching { ad?.mediationManager?.onPause() }
        container.removeAllViews()
    }

    /**
     * Clicks and impressions count only when the view is loaded, active and resumed, and the ad
     * view sits in a shown container.
     */
    private fun canReportInteraction(): Boolean = loaded &&
        active &&
        hostResumed &&
        container.visibility == View.VISIBLE &&
        container.isShown &&
        adView?.parent === container

    private fun isCurrent(candidate: TTFeedAd): Boolean =
        !disposed && !terminal && ad === candidate

    private fun fail(code: String) = finish("failed", code)

    /**
     * The first call wins and later calls return early. Failure metadata is read before releaseAd
     * clears ad, because reading it needs the current ad's mediation manager.
     */
    private fun finish(event: String, code: String? = null) {
        if (disposed || terminal) return
        terminal = true
        if (event == "failed") updateDiagnosticMetadata(impressionReported)
        releaseAd()
        emit(event, errorCode = code)
    }

    /**
     * Diagnostics are attached only when enabled. Metadata is refreshed on loaded and impression,
     * and missing metadata is reported as metadataSource none.
     */
    private fun emit(event: String, height: Double? = null, errorCode: String? = null) {
        if (disposed) return
        val payload = mutableMapOf<String, Any>("requestId" to requestId, "event" to event)
        height?.let { payload["height"] = it }
        errorCode?.let { payload["errorCode"] = it }
        if (diagnosticsEnabled) {
            if (event == "loaded" || event == "impression") {
                updateDiagnosticMetadata(event == "impression")
            }
            payload["diagnostic"] = (diagnosticMetadata ?: mapOf("metadataSource" to "none")) +
                diagnosticDimensions
        }
        channel.invokeMethod("onEvent", payload)
    }

    private fun updateDiagnosticMetadata(shown: Boolean) {
        if (!diagnosticsEnabled) return
        val next = readDiagnosticMetadata(shown)
        // A read that found nothing does not overwrite earlier metadata, so fill data captured at
        // loaded survives a later empty read.
        if (next["metadataSource"] != "none" || diagnosticMetadata == null) {
            diagnosticMetadata = next
        }
    }

    private fun readDiagnosticMetadata(shown: Boolean): Map<String, String> = runCatching {
        val manager = ad?.mediationManager
        // A shown ad reports showEcpm and an unshown ad reports bestEcpm; metadataSource records
        // which one was used.
        val metadata = if (shown) manager?.showEcpm else manager?.bestEcpm
        if (metadata == null) {
            mapOf("metadataSource" to "none")
        } else {
            mapOf(
                "metadataSource" to if (shown) "show" else "fill",
                "sdkRequestId" to metadata.requestId.orEmpty().trim(),
                "creativeId" to "",
                "adnSlotId" to metadata.slotId.orEmpty().trim(),
                "adnName" to metadata.sdkName.orEmpty().trim()
            )
        }
    }.getOrElse { mapOf("metadataSource" to "none") }

    /**
     * The order matters: hideAd runs while ad is still set, so onPause reaches the current ad, and
     * destroy comes last after the references are cleared.
     */
    private fun releaseAd() {
        mainHandler.removeCallbacks(timeout)
        hideAd()
        val value = ad
        ad = null
        adView = null
        loaded = false
        value?.let(::destroyAd)
    }

    private fun destroyAd(value: TTFeedAd) {
        runCatching { value.destroy() }
    }

    /**
     * Runs the block inline when already on the main thread; otherwise it posts the block there.
     */
    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }

    /**
     * Calling this more than once has no further effect. It also sets terminal, so pending
     * callbacks and finish become no-ops, and no terminal event is sent.
     */
    override fun dispose() {
        if (disposed) return
        disposed = true
        terminal = true
        channel.setMethodCallHandler(null)
        releaseAd()
        onDisposed(this)
    }

    companion object {
        private const val MAX_SIZE_DP = 2_000.0
    }
}
