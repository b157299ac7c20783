/*
 * Drives GroMoreRewardPlugin through its Flutter channels in a launched activity and checks both
 * the replies and the adEvent or onEvent messages it sends back to Dart. Rewarded tests take the
 * ad's interaction listener out of the plugin by reflection and fire SDK callbacks by hand. idle
 * advances the main looper's virtual clock, so grace periods and timeouts are hit to the
 * millisecond. Feed tests create the native view through the platform-views channel, then talk to
 * it on its own per-view channel.
 */
package com.melvolor.gromore_reward

import android.os.Looper
import android.view.View
import com.bytedance.sdk.openadsdk.RewardVideoAd
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.melvolor.android.AppTest
import com.melvolor.android.Dart
import io.flutter.embedding.engine.plugins.PluginRegistry
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class GroMoreRewardPluginTest : AppTest() {
    private val reward = "com.melvolor/gromore_reward"
    private val request = mapOf("placementId" to "reward-1", "userId" to "user-1", "customData" to "order-1",
        "rewardName" to "灵感", "rewardAmount" to 1)
    private lateinit var dart: Dart

    /**
     * Runs the main-looper work that falls due within the given virtual time; the ad SDK posts all
     * its callbacks there.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    /**
     * Argument maps of the messages the plugin sent on one channel with one method, oldest first.
     */
    private fun events(channel: String, method: String) = dart.received.filter { it.first == channel && it.second.method == method }
        .map { it.second.arguments as Map<*, *> }

    private fun initialized() = launch().also { dart = it; assertEquals(true, it.call(reward, "initialize", mapOf("appId" to "5001")).value) }

    private val plugin get() = PluginRegistry::class.java.getDeclaredField("plugins").apply { isAccessible = true }
        .get(activity.flutterEngine!!.plugins).let { it as List<*> }.filterIsInstance<GroMoreRewardPlugin>().single()

    /** A rewarded ad on screen: the reply still open and the ad's listener, as the SDK would call it. */
    private fun showing(): Pair<Dart.Reply, TTRewardVideoAd.RewardAdInteractionListener> {
        initialized()
        val reply = dart.send(reward, "showRewarded", request)
        // 400 ms passes the 300 ms CACHE_MS delay, so the ad is ready and its listener set. It
        // stays far from the 3 s VIDEO_MS play-through, which leaves the test to decide how the
        // video ends.
        idle(400)
        val ad = GroMoreRewardPlugin::class.java.getDeclaredField("rewardVideoAd").apply { isAccessible = true }.get(plugin)
        return reply to (ad as RewardVideoAd).listener!!
    }

    private fun result(reply: Dart.Reply) = (reply.value as Map<*, *>).let { it["completed"] to it["shouldVerify"] }

    @Test
    fun initializeTakesOneAppIdAndARewardedVideoPlaysThrough() {
        dart = launch()
        assertEquals("NOT_INITIALIZED", dart.call(reward, "showRewarded", request).error)
        assertEquals("INVALID_ARGUMENT", dart.call(reward, "initialize", mapOf("appId" to " ")).error)
        assertEquals(true, dart.call(reward, "initialize", mapOf("appId" to "5001")).value)
        assertEquals(true, dart.call(reward, "initialize", mapOf("appId" to "5001")).value)
        assertEquals("APP_ID_CHANGED", dart.call(reward, "initialize", mapOf("appId" to "5002")).error)
        assertEquals("INVALID_ARGUMENT", dart.call(reward, "showRewarded", request + ("rewardAmount" to 0)).error)
        // The reply comes only after the full 3 s play-through and its valid reward, so both flags
        // are true.
        assertEquals(true to true, result(dart.call(reward, "showRewarded", request)))
        assertEquals(listOf("loaded", "shown", "completed"), events(reward, "adEvent").map { it["stage"] })
    }

    @Test
    fun skippingBeforeTheRewardCancels() {
        val (reply, listener) = showing()
        listener.onSkippedVideo()
        listener.onAdClose()
        idle(800)
        assertEquals(false to false, result(reply))
        // A skip before any reward gives neither flag, and the final event names the skip.
        assertEquals(mapOf("stage" to "cancelled", "errorCode" to "skip"), events(reward, "adEvent").last())
    }

    @Test
    fun aCloseWaitsTheGracePeriodForTheReward() {
        val (early, listener) = showing()
        listener.onAdClose()
        idle(700)
        // A close does not answer at once; a reward that arrives inside the wait answers straight
        // away as completed.
        assertFalse(early.done)
        listener.onRewardArrived(true, 0, null)
        assertEquals(true to true, result(early))
        val (late, next) = showing()
        next.onAdClose()
        // With no reward the answer comes exactly 800 ms after the close: not completed, but still
        // to verify.
        idle(799)
        assertFalse(late.done)
        idle(1)
        assertEquals(false to true, result(late))
    }

    @Test
    fun aWithdrawnRewardIsNotCompleted() {
        val (reply, listener) = showing()
        // A reward that arrives invalid after a verify leaves the result not completed, though
        // still to verify.
        listener.onRewardVerify(true, 1, "灵感", 0, null)
        listener.onRewardArrived(false, 0, null)
        listener.onAdClose()
        idle(800)
        assertEquals(false to true, result(reply))
    }

    @Test
    fun anAdNotShownWithinFiveSecondsTimesOut() {
        initialized()
        val reply = dart.send(reward, "showRewarded", request)
        // With the activity detached the request stays open until the 5 s timer: still pending at
        // 4,999 ms, LOAD_TIMEOUT at 5,000 ms.
        plugin.onDetachedFromActivityForConfigChanges()
        idle(4_999)
        assertFalse(reply.done)
        idle(1)
        assertEquals("LOAD_TIMEOUT", reply.error)
        assertEquals(mapOf("stage" to "load_failed", "errorCode" to "timeout"), events(reward, "adEvent").last())
    }

    @Test
    fun aTimedOutLoadLeavesTheNextRequestAloneAndACachedAdEndsItsOwn() {
        initialized()
        val binding = PluginRegistry::class.java.getDeclaredField("activityBinding").apply { isAccessible = true }
            .get(activity.flutterEngine!!.plugins) as ActivityPluginBinding
        val loadListener = GroMoreRewardPlugin::class.java.getDeclaredMethod("rewardLoadListener").apply { isAccessible = true }
        val timedOut = dart.send(reward, "showRewarded", request)
        plugin.onDetachedFromActivityForConfigChanges()
        // A load listener obtained while the first request is open; the calls below fire it by
        // hand as the SDK answering late.
        val late = loadListener.invoke(plugin) as TTAdNative.RewardVideoAdListener
        idle(5_000)
        assertEquals("LOAD_TIMEOUT", timedOut.error)
        plugin.onReattachedToActivityForConfigChanges(binding)
        val next = dart.send(reward, "showRewarded", request)
        late.onError(1, "late")
        val stale = RewardVideoAd("reward-1").apply { manager.isReady = true }
        late.onRewardVideoAdLoad(stale)
        late.onRewardVideoCached(stale)
        // None of the late callbacks may answer the new request or show the late ad. Only
        // showRewardVideoAd sets showEcpm, so null means the ad never played.
        assertFalse(next.done)
        assertEquals(null, stale.manager.showEcpm)
        // An ad that first arrives cached, for the request still open, plays and ends that request.
        (loadListener.invoke(plugin) as TTAdNative.RewardVideoAdListener).onRewardVideoCached(RewardVideoAd("reward-1").apply { manager.isReady = true })
        assertTrue(Dart.runUntil(10_000) { next.done })
        assertEquals(true to true, result(next))
    }

    private fun feed(id: Int, vararg params: Pair<String, Any>): String {
        // Later pairs in params replace these defaults, since Map plus pairs keeps the last value
        // per key.
        val arguments = mapOf("placementId" to "feed-1", "requestId" to "req-$id", "width" to 320, "maxHeight" to 300, "active" to true) + params
        // Creates the view as the Flutter framework would; it then answers on the per-view channel
        // returned below.
        dart.call("flutter/platform_views", "create", mapOf("id" to id, "viewType" to "com.melvolor/gromore_feed",
            "width" to 320, "height" to 300, "params" to arguments))
        return "com.melvolor/gromore_feed/$id"
    }

    @Test
    fun aFeedViewLoadsIsSeenClickedAndClosed() {
        initialized()
        val view = feed(1)
        assertEquals(true, dart.call(view, "load").value)
        assertTrue(Dart.runUntil { events(view, "onEvent").size >= 2 })
        // 180.0 is FEED_HEIGHT_DP, the rendered template's height.
        assertEquals(listOf(mapOf("requestId" to "req-1", "event" to "loaded", "height" to 180.0), mapOf("requestId" to "req-1", "event" to "impression")),
            events(view, "onEvent"))
        // The label's parent is the clickable ad frame, and its × child reports the dislike that
        // closes the ad.
        val ad = find(activity.window.decorView, "广告")!!.parent as View
        ad.performClick()
        find(ad, "×")!!.performClick()
        // The condition never holds, so this only runs 200 ms of main-thread work.
        Dart.runUntil(200) { false }
        assertEquals(listOf("click", "closed"), events(view, "onEvent").drop(2).map { it["event"] })
        assertEquals(null, dart.call(view, "dispose").value)
        assertTrue(dart.call(view, "load").notImplemented)
    }

    @Test
    fun aFeedViewLoadsOnceWhileActiveAndFailsWhenTooTallOrWithoutTheSdk() {
        dart = launch()
        val early = feed(1)
        // Before initialize, a load answers false and reports the failure as an event, not as a
        // channel error.
        assertEquals(false, dart.call(early, "load").value)
        assertEquals(listOf(mapOf("requestId" to "req-1", "event" to "failed", "errorCode" to "NOT_INITIALIZED")), events(early, "onEvent"))
        dart.call(reward, "initialize", mapOf("appId" to "5001"))
        val inactive = feed(2, "active" to false)
        // An inactive view refuses to load until setActive; after that one load is accepted and
        // the next is refused.
        assertEquals(false, dart.call(inactive, "load").value)
        dart.call(inactive, "setActive", mapOf("active" to true))
        assertEquals(true, dart.call(inactive, "load").value)
        assertEquals(false, dart.call(inactive, "load").value)
        val tall = feed(3, "maxHeight" to 100)
        dart.call(tall, "load")
        assertTrue(Dart.runUntil { events(tall, "onEvent").isNotEmpty() })
        // A maximum of 100 is below the 180 dp template, so the load fails as oversized.
        assertEquals("oversized_template", events(tall, "onEvent").single()["errorCode"])
    }
}
