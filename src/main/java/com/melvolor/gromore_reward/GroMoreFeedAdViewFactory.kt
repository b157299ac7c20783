/*
 * Creates Flutter feed ad platform views and keeps them in step with one host activity's resume
 * state. attachActivity registers this factory for the application's activity lifecycle callbacks
 * and marks the host resumed. Pause and resume of that activity then push the flag to every live
 * view. Destruction or detachActivity unregisters the callbacks and tells each view the host is
 * gone. Views leave the set through their onDisposed callback.
 */
package com.melvolor.gromore_reward

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class GroMoreFeedAdViewFactory(
    private val messenger: BinaryMessenger,
    private val activityProvider: () -> Activity?,
    private val sdkReady: () -> Boolean
) : PlatformViewFactory(StandardMessageCodec.INSTANCE), Application.ActivityLifecycleCallbacks {

    private val views = mutableSetOf<GroMoreFeedAdView>()
    private var trackedActivity: Activity? = null
    /**
     * Handed to each new view at creation, so a view made while the host is paused starts paused;
     * later changes reach views through setHostResumed.
     */
    private var hostResumed = false

    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        val view = GroMoreFeedAdView(
            context = context,
            messenger = messenger,
            viewId = viewId,
            arguments = args as? Map<*, *>,
            activityProvider = activityProvider,
            sdkReady = sdkReady,
            hostResumed = hostResumed,
            onDisposed = { finished -> views.remove(finished) }
        )
        views.add(view)
        return view
    }

    fun attachActivity(activity: Activity) {
        // Attaching the same activity again returns early, so the callbacks are never registered
        // twice.
        if (trackedActivity === activity) return
        // Switching to a new activity first unregisters the old one and notifies the existing
        // views.
        if (trackedActivity != null) detachActivity()
        trackedActivity = activity
        activity.application.registerActivityLifecycleCallbacks(this)
        setHostResumed(true)
    }

    fun detachActivity() {
        trackedActivity?.application?.unregisterActivityLifecycleCallbacks(this)
        trackedActivity = null
        setHostResumed(false)
        // Iterate a copy, because a view's onDisposed callback removes it from views, which would
        // otherwise change the set mid-loop.
        views.toList().forEach(GroMoreFeedAdView::hostDetached)
    }

    fun dispose() {
        views.toList().forEach(GroMoreFeedAdView::dispose)
        detachActivity()
    }

    private fun setHostResumed(resumed: Boolean) {
        hostResumed = resumed
        views.toList().forEach { it.setHostResumed(resumed) }
    }

    override fun onActivityResumed(activity: Activity) {
        // The application reports every activity, so only events for the tracked one change the
        // flag.
        if (activity === trackedActivity) setHostResumed(true)
    }

    override fun onActivityPaused(activity: Activity) {
        if (activity === trackedActivity) setHostResumed(false)
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (activity === trackedActivity) detachActivity()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
}
