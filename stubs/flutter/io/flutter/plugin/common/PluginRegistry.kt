// Stand-in for Flutter's PluginRegistry listeners (the Flutter engine can't be had here).
package io.flutter.plugin.common

import android.content.Intent

interface PluginRegistry {
    fun interface NewIntentListener {
        fun onNewIntent(intent: Intent): Boolean
    }
}
