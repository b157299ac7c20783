/*
 * Sends a JSON request over https with HttpURLConnection and returns the body's data field, or the
 * whole object when that field is missing. Non-2xx statuses become WidgetHttpFailure with the
 * error code taken from the body. The finally block cancels the scheduled disconnect and closes
 * the connection on every outcome, including a throw.
 */
package com.melvolor.android.session

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject

object WidgetHttp {
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "widget-http-deadline").apply { isDaemon = true } }

    fun request(base: String, path: String, method: String = "GET", body: JSONObject? = null, token: String? = null, timeoutMs: Long = 10_000): Any? {
        val url = URL(base + path)
        // Plain http and other protocols are refused before any connection opens.
        if (url.protocol != "https") throw SessionFailure("temporary")
        val connection = url.openConnection() as HttpURLConnection
        // Hard deadline for the whole request: disconnect once timeoutMs has passed.
        val cancellation = timer.schedule({ connection.disconnect() }, timeoutMs, TimeUnit.MILLISECONDS)
        try {
            // The connect phase gets at most 5 s, so a 10 000 ms timeout gives 5 000 and a 2 000
            // ms timeout gives 2 000.
            connection.connectTimeout = minOf(5_000, timeoutMs.toInt())
            connection.readTimeout = timeoutMs.toInt()
            connection.instanceFollowRedirects = false
            connection.requestMethod = method
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("X-App-Platform", "android")
            token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val status = connection.responseCode
            // A null stream reads as {}, so parsing still succeeds, but a non-JSON body throws.
            val raw = (if (status in 200..299) connection.inputStream else connection.errorStream)?.bufferedReader()?.use { it.readText() } ?: "{}"
            val json = JSONObject(raw)
            if (status !in 200..299) throw WidgetHttpFailure(status, json.optJSONObject("error")?.optString("code").orEmpty())
            return json.opt("data") ?: json
        } finally {
            cancellation.cancel(false)
            connection.disconnect()
        }
    }
}
