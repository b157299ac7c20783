// Stand-in for the Flutter engine's Dart executor (the Flutter engine can't be had here). Whoever
// plays the Dart side sends calls with [call] and hears Kotlin's calls through [dartListener].
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class DartExecutor : BinaryMessenger {
    val binaryMessenger: BinaryMessenger get() = this
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** The Dart side's listener: the channel and the call that Kotlin sent on it. */
    var dartListener: ((String, MethodCall) -> Unit)? = null

    override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    override fun send(channel: String, call: MethodCall) {
        dartListener?.invoke(channel, call)
    }

    /**
     * Delivers a call from the Dart side to the handler of [channel]; a channel without a handler
     * answers not implemented, as Dart's MissingPluginException.
     */
    fun call(channel: String, method: String, arguments: Any?, reply: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(MethodCall(method, arguments), reply) ?: reply.notImplemented()
    }
}
