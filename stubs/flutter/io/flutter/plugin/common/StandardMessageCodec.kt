// Stand-in for Flutter's StandardMessageCodec (the Flutter engine can't be had here): values pass
// as plain Java objects, so it encodes nothing.
package io.flutter.plugin.common

class StandardMessageCodec private constructor() {
    companion object {
        @JvmField val INSTANCE = StandardMessageCodec()
    }
}
