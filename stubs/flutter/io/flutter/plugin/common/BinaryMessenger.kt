// Stand-in for the Flutter engine's messenger (the Flutter engine can't be had here): values pass
// between Kotlin and the Dart side as plain Java objects instead of encoded bytes.
package io.flutter.plugin.common

interface BinaryMessenger {
    /** Sets, or with null removes, the handler of calls from the Dart side on [channel]. */
    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?)

    /** Sends a call from Kotlin to the Dart side's listener. */
    fun send(channel: String, call: MethodCall)
}
