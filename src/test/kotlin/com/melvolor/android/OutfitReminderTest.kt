/*
 * Tests the outfit reminder flow through the app, and its scheduling rule on its own. Through the
 * reminder channel, replace stores the list and arms one alarm. The alarm's PendingIntent reaches
 * OutfitReminderReceiver, which hands it to the scheduler; the scheduler posts the notification
 * and arms the next entry, and the notification's tap reopens MainActivity with the payload.
 * stored() writes the "requests" list in the "local_outfit_reminder" preferences directly, so
 * firings can be set up without the channel. OutfitReminderSchedule is tested with lambdas that
 * record each cancel, save, receiver toggle and arm step.
 */
package com.melvolor.android

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class OutfitReminderTest : AppTest() {
    private val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java))
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
    /**
     * The default title and payload both carry the id, so each entry's notification and payload
     * can be told apart.
     */
    private fun reminder(id: Int, at: Long, title: String = "穿搭提醒 $id", payload: String = """{"id":$id}""") =
        mapOf("id" to id, "at" to at, "title" to title, "body" to "看看今天穿什么", "payload" to payload)
    /**
     * The intent an alarm carries, the receiver's action plus the reminder id, built here to drive
     * receive directly.
     */
    private fun alarm(id: Int) = Intent(context, OutfitReminderReceiver::class.java).setAction("com.melvolor.android.OUTFIT_REMINDER").putExtra("id", id)
    private fun stored(vararg entries: Map<String, Any>) = context.getSharedPreferences("local_outfit_reminder", 0).edit()
        .putString("requests", JSONArray(entries.map(::JSONObject)).toString()).commit()

    @Test
    fun aDueReminderNotifiesOnceAndItsTapHandsThePayloadToDart() {
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val dart = launch()
        // One second ahead, so the first entry is due after the 1.1 s sleep below; the second
        // entry comes an hour later.
        val first = System.currentTimeMillis() + 1_000
        val second = first + 3_600_000
        assertEquals(null, dart.call(REMINDER, "replace", listOf(reminder(1, first), reminder(2, second))).error)
        // Only one alarm is armed at a time, for the first entry.
        assertEquals(listOf(first), alarms.scheduledAlarms.map { it.triggerAtTime })
        // With reminders pending, replace enables the receiver component; the schedule test shows
        // it being disabled when none remain.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            context.packageManager.getComponentEnabledSetting(ComponentName(context, OutfitReminderReceiver::class.java)))
        Thread.sleep(1_100)
        val fired = alarms.scheduledAlarms.single().operation!!
        // The same alarm fires twice, yet single() below requires exactly one notification.
        fired.send()
        Dart.runUntil(1_000) { false }
        fired.send()
        Dart.runUntil(1_000) { false }
        val shown = notifications.single()
        assertEquals("穿搭提醒 1" to "看看今天穿什么", shown.extras.getString("android.title") to shown.extras.getString("android.text"))
        // Once the first entry has fired, the second entry's alarm takes its place.
        assertEquals(listOf(second), alarms.scheduledAlarms.map { it.triggerAtTime })
        val tap = shadowOf(shown.contentIntent).savedIntent
        // Launching from the tap intent makes the payload available to getLaunch.
        val opened = launch(tap)
        assertEquals("""{"id":1}""", opened.call(REMINDER, "getLaunch").value)
        // Delivering the same tap to the running activity pushes onLaunch with the payload.
        controller.newIntent(tap)
        assertEquals("""{"id":1}""", opened.received.single { it.first == REMINDER && it.second.method == "onLaunch" }.second.arguments)
        dart.call(REMINDER, "cancel")
        // cancel removes both the pending alarm and the notification already shown.
        assertEquals(0, alarms.scheduledAlarms.size + notifications.size)
    }

    @Test
    fun bootAndClockChangesReArmTheStoredList() {
        val dart = launch()
        val at = System.currentTimeMillis() + 60_000
        dart.call(REMINDER, "replace", listOf(reminder(5, at)))
        // The alarm is cancelled by hand, so any alarm seen afterwards can only be re-armed from
        // the stored list.
        context.getSystemService(AlarmManager::class.java).cancel(alarms.scheduledAlarms.single().operation)
        listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIMEZONE_CHANGED).forEach {
            // After each broadcast exactly that one alarm is armed, so re-arming twice does not
            // duplicate it.
            OutfitReminderReceiver().onReceive(context, Intent(it))
            assertEquals(listOf(at), alarms.scheduledAlarms.map { alarm -> alarm.triggerAtTime })
        }
    }

    @Test
    fun anInvalidListIsRejectedAndThePreviousScheduleStays() {
        val dart = launch()
        val at = System.currentTimeMillis() + 60_000
        dart.call(REMINDER, "replace", listOf(reminder(1, at)))
        // Each list is refused: a blank title, a payload that is a JSON array rather than an
        // object, id 0, and 61 entries.
        listOf(listOf(reminder(2, at, title = " ")), listOf(reminder(2, at, payload = "[]")), listOf(reminder(0, at)),
            (1..61).map { reminder(it, at + it) }).forEach {
            assertEquals("invalid_reminders", dart.call(REMINDER, "replace", it).error)
        }
        // None of the refusals disturb the alarm from the first replace.
        assertEquals(listOf(at), alarms.scheduledAlarms.map { it.triggerAtTime })
    }

    @Test
    fun anEarlyLateOrForeignFiringShowsNothing() {
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val now = System.currentTimeMillis()
        // Entry 1 is 3,700,000 ms, just over an hour, past due; entry 2 is still a minute early.
        stored(reminder(1, now - 3_700_000), reminder(2, now + 60_000))
        OutfitReminderScheduler.receive(context, alarm(1))
        OutfitReminderScheduler.receive(context, alarm(2))
        // Storage now holds only entry 3, already a second past due, and the firing names id 4,
        // which is not stored.
        stored(reminder(3, now - 1_000))
        OutfitReminderScheduler.receive(context, alarm(4))
        assertEquals(0, notifications.size)
        // None of the three firings post anything, and the stored list ends empty, so the past
        // entry 3 is dropped as well.
        assertEquals("[]", context.getSharedPreferences("local_outfit_reminder", 0).getString("requests", null))
    }

    @Test
    fun scheduleKeepsFutureEntriesAndArmsOnlyTheFirst() {
        val calls = mutableListOf<String>()
        // The lambdas are passed in the order cancel, save, receiver toggle, arm; with fail set,
        // arm throws.
        fun schedule(fail: Boolean = false) = OutfitReminderSchedule({ calls += "cancel" }, { calls += "save ${it.length()}" },
            { calls += "receiver $it" }, { if (fail) error("alarm refused") else calls += "arm ${it.getInt("id")}" })
        val entries = JSONArray(listOf(reminder(1, 100), reminder(2, 300), reminder(3, 200)).map(::JSONObject))
        // At now 150, entry 1 (at 100) is dropped and two entries are saved. arm receives id 2,
        // the first remaining entry in list order.
        schedule().update(entries, 150)
        assertEquals(listOf("cancel", "save 2", "receiver true", "arm 2"), calls)
        calls.clear()
        // At 300 every entry is dropped, including id 2, which is due exactly then. Nothing is
        // armed and the receiver is disabled.
        schedule().update(entries, 300)
        assertEquals(listOf("cancel", "save 0", "receiver false"), calls)
        calls.clear()
        assertTrue(runCatching { schedule(fail = true).update(entries, 0) }.isFailure)
        // When arm throws, alarms are cancelled again and the receiver is disabled; the exception
        // still reaches the caller.
        assertEquals(listOf("cancel", "save 3", "receiver true", "cancel", "receiver false"), calls)
    }
}
