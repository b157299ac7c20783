package com.melvolor.android

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import com.melvolor.android.widget.TodayOutfitWidgetProvider
import com.melvolor.apiserver.ApiServer
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command: the app started as the phone does, under the Android host
 * (Robolectric), with the API-server replacement running on this machine. One home-screen widget
 * is placed, MainActivity is created, and the Dart side is played from a JSON file of calls
 * (setting start.calls): each reply and each message to Dart is printed, then the placed widget's
 * texts and the notifications posted. A string "${name}" in the arguments takes the value of that
 * name in an earlier reply (or apiBaseURL, the server's address).
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val server = ApiServer.fromSettings().start()
        val application = RuntimeEnvironment.getApplication()
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val widgets = shadowOf(AppWidgetManager.getInstance(application))
        val widgetId = widgets.createWidgets(TodayOutfitWidgetProvider::class.java, R.layout.today_outfit_widget, 1)[0]
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = Dart(activity.flutterEngine!!)
        dart.onMessage = { channel, call -> println("  to Dart on $channel: ${call.method} ${call.arguments}") }
        val names = mutableMapOf<String, Any?>("apiBaseURL" to server.baseUrl)
        val calls = JSONArray(File(System.getProperty("start.calls")!!).readText())
        for (index in 0 until calls.length()) {
            val step = calls.getJSONObject(index)
            val reply = dart.send(step.getString("channel"), step.getString("method"), plain(step.opt("arguments"), names))
            Dart.runUntil {
                // An activity the app started (a tap, Douyin's reply) is created, as the host would.
                generateSequence { shadowOf(application).nextStartedActivity }.forEach { intent ->
                    @Suppress("UNCHECKED_CAST")
                    Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
                }
                reply.done
            }
            println("${step.getString("channel")} ${step.getString("method")}: $reply")
            (reply.value as? Map<*, *>)?.forEach { (key, value) -> names[key.toString()] = value }
        }
        Dart.runUntil(2_000) { false }
        println("Widget: " + Dart.texts(widgets.getViewFor(widgetId)).joinToString(" | "))
        shadowOf(application.getSystemService(NotificationManager::class.java)).allNotifications.forEach {
            println("Notification: ${it.extras.getString("android.title")} / ${it.extras.getString("android.text")}")
        }
        server.stop()
    }

    private fun plain(value: Any?, names: Map<String, Any?>): Any? = when (value) {
        JSONObject.NULL -> null
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it), names) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it), names) }
        is String -> Regex("""^\$\{(\w+)}$""").find(value)?.let { names[it.groupValues[1]] } ?: value
        else -> value
    }
}
