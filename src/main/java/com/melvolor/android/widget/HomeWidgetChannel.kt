/*
 * Bridges Flutter calls on the com.melvolor/home_widget channel to the widget's store, scheduler,
 * telemetry and renderer, and passes a pending launch URL back to Dart. getLaunch is answered at
 * once on the calling thread. Every other method runs on one background executor. Any method that
 * changes state ends with TodayOutfitWidgetProvider.render, and each reply is posted back on the
 * main looper. The pending URL and the registered channel are the only state kept between calls,
 * and receive can only push to Dart after register has run.
 */
package com.melvolor.android.widget

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/** Method channel bridge between Flutter and the home-screen widget; work runs on a single background thread. */
object HomeWidgetChannel {
    /**
     * One thread runs every call except getLaunch, so the store, scheduler and render work of one
     * Flutter call finishes before the next call starts, in arrival order.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private var channel: MethodChannel? = null
    /**
     * Holds the launch URL until Flutter reads it through getLaunch, so a launch that arrives
     * before Dart listens is not lost.
     */
    private var pending: String? = null

    /**
     * Always stores the URL, but pushes onLaunch only once register has set the channel; otherwise
     * Flutter must pull it later.
     */
    fun receive(url: String) {
        pending = url
        channel?.invokeMethod("onLaunch", url)
    }

    /**
     * Converts org.json values into Maps and Lists that the Flutter codec can send, recursively,
     * and turns JSONObject.NULL into null. For example, {"a":[1,null]} becomes a map from "a" to
     * the list [1, null].
     */
    private fun decode(value: Any?): Any? =
        when {
            value == null || value == JSONObject.NULL -> null
            value is JSONObject -> value.keys().asSequence()
                .associateWith { decode(value.opt(it)) }
            value is JSONArray -> (0 until value.length()).map { decode(value.opt(it)) }
            else -> value
        }

    fun register(context: Context, messenger: BinaryMessenger) {
        val methodChannel = MethodChannel(messenger, "com.melvolor/home_widget")
        methodChannel.setMethodCallHandler { call, result ->
            if (call.method == "getLaunch") {
                val value = pending
                pending = null
                result.success(value)
                return@setMethodCallHandler
            }
            executor.execute {
                try {
                    val store = WidgetSnapshotStore(context)
                    val returned: Any? = when (call.method) {
                        "configure" -> {
                            // Clears both flags before saving the new config, so render stops
                            // picking the sync-disabled or invalid-selection message.
                            context.getSharedPreferences("melvolor_widget", Context.MODE_PRIVATE)
                                .edit().putBoolean("widgetSelectionInvalid", false)
                                .putBoolean("widgetSyncDisabled", false).apply()
                            store.configure(JSONObject(call.arguments as Map<*, *>))
                            WidgetScheduler.schedule(context)
                            WidgetRefreshCoordinator(context).refresh(true)
                            null
                        }
                        "refresh" -> {
                            // A missing force counts as true. Only a forced refresh drops the
                            // stored snapshot, and no refresh starts when no widget is placed.
                            val force = call.argument<Boolean>("force") ?: true
                            if (force) store.invalidate()
                            if (WidgetScheduler.hasWidgets(context)) WidgetRefreshCoordinator(context).refresh(force)
                            null
                        }
                        "clear" -> {
                            // The disabled flag is written before the store is cleared, so a
                            // render with no snapshot can pick the sync-disabled message.
                            context.getSharedPreferences("melvolor_widget", Context.MODE_PRIVATE)
                                .edit().putBoolean("widgetSyncDisabled", true).apply()
                            WidgetScheduler.cancel(context)
                            store.clear()
                            null
                        }
                        "snapshot" -> store.snapshot(call.argument<String>("snapshotId"))
                        "imagePath" -> store.imagePath(call.argument<String>("path").orEmpty())?.absolutePath
                        "presence" -> WidgetScheduler.hasWidgets(context)
                        "events" -> WidgetTelemetry(context).read()
                        "ackEvents" -> { WidgetTelemetry(context).acknowledge(call.argument<List<String>>("ids").orEmpty()); null }
                        "requestPin" -> TodayOutfitWidgetProvider.requestPin(context)
                        "removeWardrobe" -> {
                            val configValue = store.config()?.optString("wardrobeId")
                            // Acts only when the removed wardrobe matches the configured one. It
                            // then flags the selection invalid and clears both the store and the
                            // schedule.
                            if (configValue == call.argument<Any>("wardrobeId")) {
                                context.getSharedPreferences("melvolor_widget", Context.MODE_PRIVATE)
                                    .edit().putBoolean("widgetSelectionInvalid", true).apply()
                                store.clear()
                                WidgetScheduler.cancel(context)
                            }
                            null
                        }
                        "config" -> store.config()
                        "invalidateItems" -> {
                            store.invalidateItems(call.argument<List<String>>("ids").orEmpty())
                            null
                        }
                        else -> {
                            // Unknown methods reply notImplemented and return early, which skips
                            // both render and the success reply.
                            Handler(Looper.getMainLooper()).post { result.notImplemented() }
                            return@execute
                        }
                    }
                    // Only these state-changing methods redraw the widgets; reads such as snapshot
                    // or config leave them as they are.
                    if (call.method in setOf("configure", "refresh", "clear", "invalidateItems", "removeWardrobe")) {
                        TodayOutfitWidgetProvider.render(context)
                    }
                    // Replies are posted to the main looper because MethodChannel results must be
                    // sent on the platform thread.
                    Handler(Looper.getMainLooper()).post { result.success(decode(returned)) }
                } catch (_: Exception) {
                    Handler(Looper.getMainLooper()).post {
                        result.error("widget_unavailable", "桌面组件暂不可用", null)
                    }
                }
            }
        }
        channel = methodChannel
    }
}
