package com.melvolor.android

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * Plays the Dart side of a running app under the Android host (Robolectric), for the start command
 * and the tests: it sends calls as Dart would and hears what Kotlin sends to Dart.
 */
class Dart(private val engine: FlutterEngine) {
    /** A reply to one call: the value, an error code, or not implemented. */
    class Reply : MethodChannel.Result {
        var done = false
        var value: Any? = null
        var error: String? = null
        var notImplemented = false

        override fun success(result: Any?) {
            done = true
            value = result
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            done = true
            error = errorCode
        }

        override fun notImplemented() {
            done = true
            notImplemented = true
        }

        override fun toString() = when {
            !done -> "(no reply)"
            error != null -> "error $error"
            notImplemented -> "not implemented"
            else -> "${(value as? Map<*, *>)?.mapValues { (_, v) -> (v as? ByteArray)?.let { "${it.size} bytes" } ?: v } ?: value}"
        }
    }

    /** Every call that Kotlin sent to Dart, with its channel, in order. */
    val received = mutableListOf<Pair<String, MethodCall>>()
    var onMessage: ((String, MethodCall) -> Unit)? = null

    init {
        engine.dartExecutor.dartListener = { channel, call ->
            received += channel to call
            onMessage?.invoke(channel, call)
        }
    }

    /** Sends a call without waiting for its reply. */
    fun send(channel: String, method: String, arguments: Any? = null) =
        Reply().also { engine.dartExecutor.call(channel, method, arguments, it) }

    /** Sends a call and runs the app until it is answered. */
    fun call(channel: String, method: String, arguments: Any? = null, timeoutMs: Long = 30_000) =
        send(channel, method, arguments).also { reply -> runUntil(timeoutMs) { reply.done } }

    companion object {
        /** The texts that [view] and its children show, in layout order. */
        fun texts(view: View): List<String> = when {
            view.visibility != View.VISIBLE -> emptyList()
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
            else -> emptyList()
        }

        /** Runs the main looper, its clock moving on as real time does, until [done] or the time is up. */
        fun runUntil(timeoutMs: Long = 30_000, done: () -> Boolean): Boolean {
            val end = System.currentTimeMillis() + timeoutMs
            while (true) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
                if (done()) return true
                if (System.currentTimeMillis() > end) return false
                Thread.sleep(10)
            }
        }
    }
}
