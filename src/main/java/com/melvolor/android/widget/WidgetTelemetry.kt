/*
 * Keeps a rolling JSON list of widget events in shared preferences under "widgetEvents", with
 * every access locked on the session coordinator. Appending requires installation consent and
 * keeps only the newest 100 events, and acknowledging removes events by the id assigned at append.
 */
package com.melvolor.android.widget

import android.content.Context
import com.melvolor.android.session.SharedSessionStore
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class WidgetTelemetry(context: Context) {
    private val store = SharedSessionStore.get(context)

    fun read(): JSONArray = synchronized(store.coordinator) {
        // Stored data that cannot be parsed reads as an empty list rather than failing.
        runCatching { JSONArray(store.preferences.getString("widgetEvents", "[]")) }.getOrElse { JSONArray() }
    }

    fun append(event: JSONObject) = synchronized(store.coordinator) {
        if (!store.preferences.getBoolean("installationConsent", false)) return@synchronized
        val events = read()
        events.put(event.put("id", UUID.randomUUID().toString()))
        val retained = JSONArray()
        // Copies only the last 100 entries, so 101 events keeps indices 1 to 100 and drops the
        // oldest.
        for (index in maxOf(0, events.length() - 100) until events.length()) retained.put(events[index])
        // commit writes synchronously, so the list is stored before the lock is released.
        store.preferences.edit().putString("widgetEvents", retained.toString()).commit()
    }

    fun acknowledge(ids: List<String>) = synchronized(store.coordinator) {
        val remaining = JSONArray()
        val events = read()
        for (index in 0 until events.length()) {
            val event = events.getJSONObject(index)
            // Requested ids that match no stored event are ignored.
            if (event.optString("id") !in ids) remaining.put(event)
        }
        store.preferences.edit().putString("widgetEvents", remaining.toString()).commit()
    }
}
