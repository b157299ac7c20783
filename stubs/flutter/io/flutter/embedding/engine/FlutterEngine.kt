// Stand-in for the Flutter engine (the Flutter engine can't be had here): it holds the messenger,
// the plugins and the platform view factories, and lays out the platform views Dart creates.
package io.flutter.embedding.engine

import android.content.Context
import android.widget.FrameLayout
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.PluginRegistry
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformViewFactory
import kotlin.math.roundToInt

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    private val factories = HashMap<String, PlatformViewFactory>()
    val plugins = PluginRegistry(
        FlutterPlugin.FlutterPluginBinding(context.applicationContext, dartExecutor) { id, factory ->
            factories.putIfAbsent(id, factory) == null
        },
    )

    /**
     * Dart's `create` on `flutter/platform_views` (`id`, `viewType`, `width`, `height` in logical
     * pixels, `params`) makes the view with the registered factory and places it in [root].
     */
    internal fun attachPlatformViews(root: FrameLayout) {
        MethodChannel(dartExecutor, "flutter/platform_views").setMethodCallHandler { call, result ->
            val factory = factories[call.argument<String>("viewType")]
            if (call.method != "create" || factory == null) return@setMethodCallHandler result.notImplemented()
            val density = root.resources.displayMetrics.density
            val size = { key: String -> (call.argument<Number>(key)!!.toDouble() * density).roundToInt() }
            val view = factory.create(root.context, call.argument<Number>("id")!!.toInt(), call.argument("params"))
            root.addView(view.getView(), FrameLayout.LayoutParams(size("width"), size("height")))
            result.success(null)
        }
    }
}
