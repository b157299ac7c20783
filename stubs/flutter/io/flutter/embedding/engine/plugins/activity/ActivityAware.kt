// Stand-in for Flutter's activity-aware plugin interfaces (the Flutter engine can't be had here).
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import io.flutter.plugin.common.PluginRegistry

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)
    fun onDetachedFromActivityForConfigChanges()
    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
    fun onDetachedFromActivity()
}

interface ActivityPluginBinding {
    val activity: Activity
    fun addOnNewIntentListener(listener: PluginRegistry.NewIntentListener)
}
