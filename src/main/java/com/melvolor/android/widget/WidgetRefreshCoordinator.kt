/*
 * Builds a widget snapshot as JSON from the stored config, today's weather and either the saved
 * outfit record for the business date or a fresh recommendation, then publishes it and appends
 * telemetry. refresh sets a 25-second deadline and drives the work; request and cacheImages both
 * check that deadline, so refresh must set it first. request keeps the session, a one-time 401
 * retry flag and a request counter across calls, and imageBytes and wardrobeCount feed the
 * telemetry. Failures inside refresh become snapshot states such as loginRequired or
 * offlineCached, and that snapshot is still published.
 */
package com.melvolor.android.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.melvolor.android.session.SessionFailure
import com.melvolor.android.session.SessionRecord
import com.melvolor.android.session.SharedSessionStore
import com.melvolor.android.session.WidgetHttp
import com.melvolor.android.session.WidgetHttpFailure
import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.time.Instant
import java.util.UUID
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/** Refreshes the widget snapshot, caches its images and publishes it. */
class WidgetRefreshCoordinator(private val context: Context) {
    private val sessions = SharedSessionStore.get(context)
    private val store = WidgetSnapshotStore(context)
    /**
     * Starts at Instant.MIN, so a request made before refresh sets a deadline fails at once as
     * temporary.
     */
    private var deadline = Instant.MIN
    private var requestCount = 0
    private var imageBytes = 0L
    private var wardrobeCount = 0
    /**
     * Once set, any later 401 that reaches request is rethrown instead of retried.
     */
    private var retried = false
    private var session: SessionRecord? = null

    /**
     * Fails with temporary when the deadline has passed and with loginRequired when no session is
     * held, and counts the attempt before the session check; returns the parsed JSON object or
     * array.
     */
    private fun request(path: String, method: String = "GET", body: JSONObject? = null): Any? {
        val remaining = Duration.between(Instant.now(), deadline).toMillis()
        if (remaining <= 0L) throw SessionFailure("temporary")
        ++requestCount
        val active = session ?: throw SessionFailure("loginRequired")
        val baseURL = sessions.preferences.getString("apiBaseURL", "")!!
        return try {
            // The timeout is the time left before the deadline, capped to 1..10000 ms: 4200 ms
            // left gives 4200, and 30000 ms left gives 10000.
            WidgetHttp.request(baseURL, path, method, body, active.accessToken, minOf(10000L, maxOf(1L, Duration.between(Instant.now(), deadline).toMillis())))
        } catch (failure: WidgetHttpFailure) {
            // A single retry with refreshed credentials after an unauthorized response.
            if (failure.status != 401 || retried) throw failure
            retried = true
            // Stores the renewed session in the field so that later requests in this refresh use
            // the new token.
            val refreshed = sessions.coordinator.ensureAccess(active.epoch, active.revision)
            session = refreshed
            val updatedRemaining = Duration.between(Instant.now(), deadline).toMillis()
            WidgetHttp.request(baseURL, path, method, body, refreshed.accessToken, minOf(10000L, maxOf(1L, updatedRemaining)))
        }
    }

    fun refresh(force: Boolean = false) {
        val config = store.config() ?: return
        if (!config.optBoolean("enabled", true)) return
        val existing = store.snapshot()
        val started = Instant.now()
        // All network work shares this 25-second budget; the recommendation step also has its own
        // 20-second cutoff below.
        deadline = started.plusSeconds(25)
        val date = WidgetSnapshotStore.businessDate(started)
        // A forced refresh always rebuilds; otherwise a snapshot that WidgetPolicy accepts for
        // this date is kept as is.
        if (!force && WidgetPolicy.canReuse(existing, date, started)) return
        // The existing snapshot's publicationRevision, or 0 when there is none, is passed to
        // publish as the generation.
        val generation = existing?.optInt("publicationRevision") ?: 0
        val wardrobeID = config.optString("wardrobeId")
        // Starts as state ready with empty items and weather, expiring at 16:00 UTC on the
        // business date; later steps overwrite these fields.
        var snapshot = JSONObject().put("schemaVersion", 1).put("snapshotId", UUID.randomUUID().toString())
            .put("ownerUserId", config.optString("ownerUserId")).put("sessionEpoch", config.optString("sessionEpoch"))
            .put("configRevision", config.optInt("revision")).put("wardrobeId", wardrobeID).put("businessDate", date)
            .put("fetchedAt", started.toString()).put("expiresAt", "${date}T16:00:00Z").put("state", "ready")
            .put("items", JSONArray()).put("weather", JSONObject())
        try {
            session = sessions.coordinator.ensureAccess(config.getString("sessionEpoch"), null)
            // A weather failure gives null instead of aborting, so the snapshot can still be built
            // from a saved record.
            val weather = runCatching { request("/api/v1/weather/today?lat=${config.getDouble("latitude")}&lon=${config.getDouble("longitude")}") as JSONObject }.getOrNull()
            val current = weather?.optJSONObject("current") ?: JSONObject()
            val weatherAvailable = WidgetPolicy.weatherUsable(weather, date)
            snapshot.put("weather", JSONObject().put("city", config.optString("cityLabel")).put("stale", !weatherAvailable).put("fetchedAt", started.toString()).also { w ->
                if (weatherAvailable) w.put("temperature", current.opt("temperature")).put("condition", current.optString("condition"))
            })
            // The month query takes the first seven characters of the business date, so YYYY-MM-DD
            // becomes YYYY-MM.
            val records = request("/api/v1/outfit-records?month=${date.take(7)}") as JSONObject
            val recordItems = records.optJSONArray("items") ?: JSONArray()
            val record = (0 until recordItems.length()).map { recordItems.getJSONObject(it) }
                .firstOrNull { it.optString("date") == date && it.optString("wardrobeId") == wardrobeID }
            var recommendation = JSONObject()
            if (record == null) {
                // With no saved record there is nothing to show without weather, so the state is
                // marked before the throw, and the catch block keeps it unless the cache is used
                // or login is needed.
                if (!weatherAvailable) {
                    snapshot.put("state", "weatherUnavailable")
                    throw SessionFailure("temporary")
                }
                // A recommendation is not started after 20 seconds, which leaves at least 5
                // seconds of the budget for it and the images.
                if (Instant.now().isAfter(started.plusSeconds(20))) throw SessionFailure("temporary")
                val body = JSONObject().put("mainWardrobeId", wardrobeID).put("scenario", config.optString("scenario", "casual"))
                    .put("weather", WidgetPolicy.recommendationWeather(weather ?: JSONObject()))
                    .put("outfitHints", weather?.optJSONObject("outfitHints") ?: JSONObject())
                // wardrobeCount records how many wardrobes were returned; a missing match for the
                // configured wardrobe ends the refresh as invalidSelection.
                val results = request("/api/v1/outfits/recommend-multi", method = "POST", body = body) as JSONArray
                wardrobeCount = results.length()
                recommendation = (0 until results.length()).map { results.getJSONObject(it) }
                    .firstOrNull { it.optString("wardrobeId") == wardrobeID }
                    ?: run { snapshot.put("state", "invalidSelection"); throw SessionFailure("invalidSelection") }
                // A skipped result still continues with its nested recommendation, which may be
                // empty.
                if (recommendation.optBoolean("skipped")) snapshot.put("state", "insufficientWardrobe")
                recommendation = recommendation.optJSONObject("recommendation") ?: JSONObject()
            }
            // Items come from the saved record when one exists and otherwise from the
            // recommendation.
            val result = record ?: recommendation
            val content = WidgetPolicy.content(record, recommendation)
            content.keys().forEach { snapshot.put(it, content.get(it)) }
            if (record != null) snapshot.put("state", "confirmed")
            // Only ready and confirmed are changed here, so an empty insufficientWardrobe snapshot
            // keeps its state.
            if (!WidgetPolicy.hasContent(snapshot) && snapshot.optString("state") in listOf("ready", "confirmed")) {
                snapshot.put("state", "temporarilyUnavailable")
                throw SessionFailure("temporary")
            }
            // The reason text is only set for a recommendation made with usable weather; confirmed
            // records get an empty reason.
            snapshot.put("reason", if (weatherAvailable && record == null) recommendation.optJSONArray("reasonDetails")?.optJSONObject(0)?.optString("description").orEmpty() else "")
            val items = result.optJSONArray("items") ?: JSONArray()
            snapshot.put("items", cacheImages(items, deadline))
        } catch (failure: Exception) {
            // Session problems always show as loginRequired; other failures fall back to a copy of
            // the cached snapshot if it is allowed and the selection was valid.
            if (failure is SessionFailure && failure.code in listOf("uncertain", "loginRequired")) {
                snapshot.put("state", "loginRequired")
            } else if (existing != null && WidgetPolicy.canUseCached(existing) && snapshot.optString("state") != "invalidSelection") {
                // The cached copy gets a new snapshotId, so it publishes as a new snapshot.
                snapshot = JSONObject(existing.toString()).put("snapshotId", UUID.randomUUID().toString()).put("state", "offlineCached")
            } else if (snapshot.optString("state") == "ready") {
                snapshot.put("state", "temporarilyUnavailable")
            }
        }
        // When publishing is not allowed for this date, both publish and telemetry are skipped.
        if (!WidgetPolicy.canPublish(date)) return
        val published = store.publish(snapshot, config, generation)
        WidgetTelemetry(context).append(JSONObject().put("state", snapshot.optString("state")).put("published", published).put("durationMs", Duration.between(started, Instant.now()).toMillis()).put("requestCount", requestCount).put("wardrobeCount", wardrobeCount).put("imageBytes", imageBytes))
    }

    /**
     * Returns copies of the items; for each item the image URLs are tried in order until one is
     * saved as a local PNG or the deadline passes.
     */
    private fun cacheImages(items: JSONArray, deadline: Instant): JSONArray {
        val result = JSONArray()
        for (index in 0 until items.length()) {
            // Copying the item leaves the caller's array unchanged when keys are added or removed.
            val item = JSONObject(items.getJSONObject(index).toString())
            WidgetPolicy.imageURLs(item).forEach { urlText ->
                // Stops at the first cached image or once the deadline has passed.
                if (Instant.now().isBefore(deadline) && !item.has("imagePath")) {
                    runCatching {
                        // Each image gets 3-second connect and read timeouts, and redirects are
                        // not followed, so a redirect response is skipped.
                        val connection = (URL(urlText).openConnection() as HttpURLConnection).apply { connectTimeout = 3000; readTimeout = 3000; instanceFollowRedirects = false }
                        try {
                            if (connection.responseCode == 200) {
                                val bytes = connection.inputStream.use { input ->
                                    val out = ByteArrayOutputStream()
                                    val buffer = ByteArray(8192)
                                    // Reading stops once more than 5,000,000 bytes are held or the
                                    // deadline passes; a body cut off by the deadline is still
                                    // decoded, and its bitmap is used when decoding succeeds.
                                    while (out.size() <= 5_000_000 && Instant.now().isBefore(deadline)) {
                                        val count = input.read(buffer)
                                        if (count < 0) break
                                        out.write(buffer, 0, count)
                                    }
                                    out.toByteArray()
                                }
                                if (bytes.size <= 5_000_000) {
                                    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
                                    // The first decode reads only the bounds; a 1024x768 image
                                    // gives inSampleSize 4.
                                    options.inSampleSize = max(1, max(options.outWidth, options.outHeight) / 256)
                                    options.inJustDecodeBounds = false
                                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)?.let { bitmap ->
                                        val name = "${UUID.randomUUID()}.png"
                                        store.root.mkdirs()
                                        // Scales the longer side down to at most 256: a 300x200
                                        // bitmap gives scale 0.853 and becomes 256x170, and a
                                        // smaller one stays unchanged.
                                        val scale = min(1.0, 256.0 / max(bitmap.width, bitmap.height))
                                        val scaled = Bitmap.createScaledBitmap(bitmap, max(1, (bitmap.width * scale).toInt()), max(1, (bitmap.height * scale).toInt()), true)
                                        val output = store.imagePath(name)!!
                                        FileOutputStream(output).use { stream -> scaled.compress(Bitmap.CompressFormat.PNG, 100, stream) }
                                        imageBytes += output.length()
                                        // createScaledBitmap can return the source bitmap itself,
                                        // so it is recycled only once.
                                        if (scaled !== bitmap) scaled.recycle()
                                        bitmap.recycle()
                                        item.put("imagePath", name)
                                    }
                                }
                            }
                        } finally {
                            connection.disconnect()
                        }
                    }
                }
            }
            // The remote image fields are dropped whether or not an image was cached.
            listOf("image", "displayImage", "sourceImage").forEach(item::remove)
            result.put(item)
        }
        return result
    }
}
