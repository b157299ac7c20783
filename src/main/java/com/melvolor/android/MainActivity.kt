/*
 * Hosts the Flutter engine and registers the app's native channels and three plugins on its
 * messenger, handling the outfit reminder channel inline. Every launch intent passes through
 * handleLaunch: the first in onCreate and later ones in onNewIntent. A widget extra goes to
 * HomeWidgetChannel. A reminder payload is stored for a later "getLaunch" and also pushed to Dart
 * at once as "onLaunch". Dart can therefore either ask for it or be told it, and "getLaunch" hands
 * it out only once.
 */
package com.melvolor.android

import android.content.Intent
import android.os.Bundle
import com.example.douyin_sdk.DouyinSdkPlugin
import com.melvolor.android.session.SharedSessionChannel
import com.melvolor.android.widget.HomeWidgetChannel
import com.melvolor.gromore_reward.GroMoreRewardPlugin
import com.melvolor.phone_auth.PhoneAuthPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    /**
     * Null until configureFlutterEngine assigns it. Until then the safe call in handleLaunch only
     * stores a payload and pushes nothing.
     */
    private var reminders: MethodChannel? = null

    /** The payload of the tapped reminder, kept until Dart reads it with "getLaunch". */
    private var reminderPayload: String? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        PersonalColorPhotoChannel.register(messenger)
        SharedSessionChannel.register(applicationContext, messenger)
        HomeWidgetChannel.register(applicationContext, messenger)
        reminders = MethodChannel(messenger, "com.melvolor/outfit_reminder").apply {
            setMethodCallHandler { call, result ->
                when (call.method) {
                    "replace" -> try {
                        // The cast throws if the arguments are not a list. That, like any
                        // exception from replace, is answered as "invalid_reminders" with the
                        // exception's message.
                        OutfitReminderScheduler.replace(applicationContext, call.arguments as List<*>)
                        result.success(null)
                    } catch (error: Exception) {
                        result.error("invalid_reminders", error.message, null)
                    }
                    "cancel" -> {
                        OutfitReminderScheduler.cancel(applicationContext)
                        result.success(null)
                    }
                    "getLaunch" -> {
                        // The reply is sent before the payload is cleared, so a second "getLaunch"
                        // answers null until another reminder tap sets it again.
                        result.success(reminderPayload)
                        reminderPayload = null
                    }
                    else -> result.notImplemented()
                }
            }
        }
        // As Flutter's generated plugin registrant does.
        flutterEngine.plugins.add(PhoneAuthPlugin())
        flutterEngine.plugins.add(GroMoreRewardPlugin())
        flutterEngine.plugins.add(DouyinSdkPlugin())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The intent that created the activity, such as a notification tap, is handled here. Taps
        // that reach an already running activity come through onNewIntent.
        handleLaunch(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleLaunch(intent)
    }

    private fun handleLaunch(intent: Intent) {
        // The widget extra is handed straight to HomeWidgetChannel.receive; the activity keeps no
        // copy of it.
        intent.getStringExtra("widgetLaunch")?.let(HomeWidgetChannel::receive)
        intent.getStringExtra(OutfitReminderScheduler.payloadExtra)?.let {
            reminderPayload = it
            reminders?.invokeMethod("onLaunch", it)
        }
    }
}
