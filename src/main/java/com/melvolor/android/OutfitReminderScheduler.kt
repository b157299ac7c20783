/*
 * Keeps up to 60 reminders as a JSON string in private shared preferences and keeps one alarm
 * armed for the first of them through OutfitReminderSchedule. replace validates and stores a new
 * list, cancel wipes it and removes shown notifications, and receive handles the alarm plus boot,
 * package-replaced and clock-change broadcasts. Each path rewrites the stored list and ends in
 * scheduleNext, which cancels the old alarm before arming the next one. The alarm's id extra ties
 * a firing to the reminder it was armed for.
 */
package com.melvolor.android

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object OutfitReminderScheduler {
    private const val channelId = "daily_outfit_reminder"
    private const val notificationTag = "melvolor.outfit_reminder"
    private const val alarmAction = "com.melvolor.android.OUTFIT_REMINDER"
    /**
     * Every alarm PendingIntent uses this request code with the same action and receiver. Extras
     * do not count when PendingIntents are matched, so cancelling with id 0 hits an alarm armed
     * for any id.
     */
    private const val alarmId = 7130
    /**
     * Key under which the notification's open intent carries the reminder's payload string.
     */
    const val payloadExtra = "melvolor_outfit_reminder_payload"

    private fun preferences(context: Context) =
        context.getSharedPreferences("local_outfit_reminder", Context.MODE_PRIVATE)

    private fun alarmIntent(context: Context, id: Int = 0) =
        PendingIntent.getBroadcast(
            context,
            alarmId,
            Intent(context, OutfitReminderReceiver::class.java)
                .setAction(alarmAction)
                .putExtra("id", id),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    /**
     * A malformed item, a count over 60, or a payload that is not a JSON object throws before
     * anything is written, so the previous schedule stays in place.
     */
    fun replace(context: Context, requests: List<*>) {
        require(requests.size <= 60) { "最多预排 60 条提醒" }
        val array = JSONArray(requests)
        for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            require(item.getInt("id") > 0 && item.getLong("at") > 0 &&
                item.getString("title").isNotBlank() && item.getString("body").isNotBlank())
            // Validates that the payload is a JSON object
            JSONObject(item.getString("payload"))
        }
        // apply updates the in-memory preferences at once, so scheduleNext reads the new list
        // right away.
        preferences(context).edit()
            .putString("requests", array.toString())
            .apply()
        scheduleNext(context)
    }

    /**
     * Clearing also forgets lastDelivered. scheduleNext then finds an empty list, cancels the
     * alarm and disables the receiver.
     */
    fun cancel(context: Context) {
        preferences(context).edit().clear().apply()
        scheduleNext(context)
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.activeNotifications
            .filter { it.tag == notificationTag }
            .forEach { manager.cancel(notificationTag, it.id) }
    }

    /**
     * A missing key reads as "[]" and unparseable stored text reads as an empty list, so a bad
     * value ends the schedule instead of throwing.
     */
    private fun requests(context: Context) = try {
        JSONArray(preferences(context).getString("requests", "[]"))
    } catch (e: JSONException) {
        JSONArray()
    }

    private fun setReceiverEnabled(context: Context, enabled: Boolean) {
        val component = ComponentName(context, OutfitReminderReceiver::class.java)
        val manager = context.packageManager
        val state = if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        val current = manager.getComponentEnabledSetting(component)
        // A receiver still in its default state is left alone when disabling
        if (current != state && (enabled || current != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT)) {
            manager.setComponentEnabledSetting(component, state, PackageManager.DONT_KILL_APP)
        }
    }

    /**
     * RTC_WAKEUP treats "at" as wall-clock milliseconds and wakes the device, and
     * setAndAllowWhileIdle lets the alarm fire during idle modes.
     */
    private fun scheduleNext(context: Context) {
        val alarms = context.getSystemService(AlarmManager::class.java)
        OutfitReminderSchedule(
            cancelAlarm = { alarms.cancel(alarmIntent(context)) },
            saveRequests = { preferences(context).edit().putString("requests", it.toString()).apply() },
            setReceiverEnabled = { setReceiverEnabled(context, it) },
            scheduleAlarm = {
                alarms.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    it.getLong("at"),
                    alarmIntent(context, it.getInt("id")),
                )
            },
        ).update(requests(context), System.currentTimeMillis())
    }

    fun receive(context: Context, intent: Intent) {
        if (intent.action !in setOf(alarmAction, Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED, Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED)) return
        val array = requests(context)
        val now = System.currentTimeMillis()
        // Only the alarm broadcast can show a notification. The system broadcasts just prune the
        // list and re-arm.
        if (intent.action == alarmAction && array.length() > 0) {
            val next = array.getJSONObject(0)
            // For example, at = 10:00 and now = 10:20 give a delay of 1,200,000 ms, so the
            // reminder is shown. A firing at 11:30 gives 5,400,000, so the reminder is dropped
            // unseen.
            val delay = now - next.getLong("at")
            val id = next.getInt("id")
            // Show the due reminder once, only if it fired within an hour of its time
            if (intent.getIntExtra("id", 0) == id &&
                delay in 0..3_600_000 &&
                preferences(context).getInt("lastDelivered", 0) != id) {
                // commit writes synchronously, so the delivered mark is stored before the
                // notification is posted.
                preferences(context).edit().putInt("lastDelivered", id).commit()
                show(context, next)
            }
        }
        // A shown entry has at <= now, so it never survives this filter.
        val future = JSONArray()
        for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            if (item.getLong("at") > now) future.put(item)
        }
        preferences(context).edit().putString("requests", future.toString()).apply()
        scheduleNext(context)
    }

    private fun show(context: Context, item: JSONObject) {
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(context,
            Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        val manager = context.getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(NotificationChannel(channelId, "每日穿搭提醒",
                NotificationManager.IMPORTANCE_DEFAULT))
        }
        val id = item.getInt("id")
        val open = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra(payloadExtra, item.getString("payload"))
        // Using the reminder id as the request code gives each notification its own PendingIntent,
        // so one reminder's payload extra does not overwrite another's.
        val pendingOpen = PendingIntent.getActivity(context, id, open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // The tag and id pair is what cancel uses to find and remove these notifications.
        manager.notify(notificationTag, id, NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_outfit_reminder)
            .setContentTitle(item.getString("title"))
            .setContentText(item.getString("body"))
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .setContentIntent(pendingOpen)
            .build())
    }
}
