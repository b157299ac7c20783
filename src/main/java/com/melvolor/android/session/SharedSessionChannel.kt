/*
 * Bridges Flutter calls on the shared-session method channel to the session coordinator and the
 * home-screen widget. Each call runs on one background thread, so calls are handled one at a time
 * in arrival order. The reply is then posted back to the main looper. Calls that save or drop a
 * session also wipe widget snapshots, cancel widget scheduling and redraw the widget. A
 * SessionFailure reaches Flutter with its own code; any other exception is reported as
 * "temporary".
 */
package com.melvolor.android.session

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.melvolor.android.widget.TodayOutfitWidgetProvider
import com.melvolor.android.widget.WidgetScheduler
import com.melvolor.android.widget.WidgetSnapshotStore
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.time.Instant
import java.util.concurrent.Executors
import org.json.JSONObject

object SharedSessionChannel {
    /**
     * A single thread keeps store writes and widget resets from different calls from interleaving.
     */
    private val executor = Executors.newSingleThreadExecutor()

    fun register(context: Context, messenger: BinaryMessenger) {
        MethodChannel(messenger, "com.melvolor/shared_session").setMethodCallHandler { call, result ->
            executor.execute {
                val store = SharedSessionStore.get(context)
                val coordinator = store.coordinator
                try {
                    val value = when (call.method) {
                        "configure" -> {
                            val baseUrl = call.argument<String>("baseURL").orEmpty()
                            val current = store.preferences.getString("apiBaseURL", "")!!
                            // Switching to a different server drops the stored session and, as a
                            // logout does, its widget data; the first configure, with no URL
                            // stored, keeps it.
                            if (current.isNotEmpty() && current != baseUrl) {
                                // The stored session is cleared with its own epoch, and widget
                                // cleanup runs only when clear returned a record, that is, when a
                                // session actually existed.
                                if (coordinator.current()?.let { coordinator.clear(it.epoch) } != null) {
                                    WidgetSnapshotStore(context).clear()
                                    WidgetScheduler.cancel(context)
                                    TodayOutfitWidgetProvider.render(context)
                                }
                            }
                            // commit writes synchronously, so the new URL and consent are stored
                            // before the reply is sent.
                            store.preferences.edit()
                                .putString("apiBaseURL", baseUrl)
                                .putBoolean("installationConsent", call.argument<Boolean>("consent") ?: false)
                                .commit()
                            true
                        }
                        "setInstallationConsent" -> {
                            store.preferences.edit().putBoolean("installationConsent", call.argument<Boolean>("consent") ?: false).commit()
                            null
                        }
                        "read" -> coordinator.current()?.let { SharedSessionStore.view(it) }
                        "ensureAccess" -> {
                            val epoch = call.argument<String>("expectedEpoch").orEmpty()
                            val rejected = call.argument<Number>("rejectedRevision")?.toInt()
                            SharedSessionStore.view(coordinator.ensureAccess(epoch, rejected))
                        }
                        "saveLogin" -> {
                            // expiresAt arrives as an ISO-8601 instant and is kept in epoch
                            // seconds, e.g. "1970-01-01T00:16:40Z" becomes 1000; a missing value
                            // gives 0.
                            val expiresAt = call.argument<String>("expiresAt")?.let { Instant.parse(it).epochSecond } ?: 0L
                            // The record takes its default fields, so every login starts a new
                            // epoch at revision 1, and callers still holding the old epoch get
                            // "sessionChanged".
                            val record = SessionRecord(
                                call.argument<String>("accessToken")!!,
                                call.argument<String>("refreshToken")!!,
                                call.argument<String>("userId")!!,
                                expiresAt,
                            )
                            coordinator.save(record)
                            WidgetSnapshotStore(context).clear()
                            WidgetScheduler.cancel(context)
                            SharedSessionStore.view(record)
                        }
                        "logout", "clear" -> {
                            // Only a session whose epoch matches is cleared; on a mismatch clear
                            // returns null and leaves the newer session, its widget data and the
                            // server untouched.
                            val epoch = call.argument<String>("expectedEpoch").orEmpty()
                            val record = coordinator.clear(epoch)
                            if (record != null) {
                                WidgetSnapshotStore(context).clear()
                                WidgetScheduler.cancel(context)
                            }
                            // Only logout notifies the server, using the tokens of the record just
                            // removed.
                            if (call.method == "logout" && record != null) {
                                // Server-side logout is best effort; failures are ignored.
                                try {
                                    val baseUrl = store.preferences.getString("apiBaseURL", "")!!
                                    WidgetHttp.request(
                                        baseUrl,
                                        "/api/v1/auth/logout",
                                        "POST",
                                        JSONObject().put("refreshToken", record.refreshToken),
                                        record.accessToken,
                                    )
                                } catch (_: Exception) {
                                }
                            }
                            null
                        }
                        else -> {
                            // Unknown methods reply notImplemented and return early, skipping the
                            // redraw and the success reply below.
                            Handler(Looper.getMainLooper()).post { result.notImplemented() }
                            return@execute
                        }
                    }
                    // Read and ensureAccess never trigger a widget redraw; configure redraws only
                    // when it drops the session above.
                    if (call.method in listOf("saveLogin", "clear", "logout", "setInstallationConsent")) {
                        TodayOutfitWidgetProvider.render(context)
                    }
                    // Replies go through the main looper because this handler runs on the executor
                    // thread.
                    Handler(Looper.getMainLooper()).post { result.success(value) }
                } catch (error: Exception) {
                    Handler(Looper.getMainLooper()).post {
                        // Exceptions other than SessionFailure, including a missing required
                        // argument, are reported with the code temporary.
                        val code = (error as? SessionFailure)?.code ?: "temporary"
                        result.error(code, "登录状态暂不可用", null)
                    }
                }
            }
        }
    }
}
