// Stand-in for Flutter's FlutterActivity (the Flutter engine can't be had here): one engine per
// activity, configured on create, its plugins attached to the activity, handed new intents, and
// detached from the activity and the engine when it is destroyed.
package io.flutter.embedding.android

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.PluginRegistry

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set
    private val newIntentListeners = mutableListOf<PluginRegistry.NewIntentListener>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = FrameLayout(this).also(::setContentView)
        val engine = FlutterEngine(this).also { flutterEngine = it }
        engine.attachPlatformViews(root)
        configureFlutterEngine(engine)
        engine.plugins.attachToActivity(object : ActivityPluginBinding {
            override val activity = this@FlutterActivity
            override fun addOnNewIntentListener(listener: PluginRegistry.NewIntentListener) {
                newIntentListeners += listener
            }
        })
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        newIntentListeners.toList().forEach { it.onNewIntent(intent) }
    }

    override fun onDestroy() {
        flutterEngine?.plugins?.detachFromActivity()
        flutterEngine?.plugins?.removeAll()
        super.onDestroy()
    }
}
