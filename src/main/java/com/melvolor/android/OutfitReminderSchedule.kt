/*
 * Drops entries whose "at" is not after now, saves the rest through the injected callbacks, and
 * arms one alarm for the first remaining entry in array order. The receiver is disabled when
 * nothing remains.
 */
package com.melvolor.android

import org.json.JSONArray
import org.json.JSONObject

internal class OutfitReminderSchedule(
    private val cancelAlarm: () -> Unit,
    private val saveRequests: (JSONArray) -> Unit,
    private val setReceiverEnabled: (Boolean) -> Unit,
    private val scheduleAlarm: (JSONObject) -> Unit,
) {
    fun update(entries: JSONArray, now: Long) {
        // Keep only reminders that are still ahead of now
        val future = JSONArray()
        for (index in 0 until entries.length()) {
            val entry = entries.getJSONObject(index)
            if (entry.getLong("at") > now) future.put(entry)
        }
        cancelAlarm()
        saveRequests(future)
        if (future.length() == 0) {
            setReceiverEnabled(false)
            return
        }
        // On failure, the alarm and receiver are switched back off before rethrowing, so no
        // half-set schedule is left.
        try {
            setReceiverEnabled(true)
            scheduleAlarm(future.getJSONObject(0))
        } catch (error: Exception) {
            cancelAlarm()
            setReceiverEnabled(false)
            throw error
        }
    }
}
