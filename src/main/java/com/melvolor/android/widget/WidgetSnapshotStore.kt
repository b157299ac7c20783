/*
 * Persists widget configuration and snapshots as JSON files under the app's files directory,
 * returning them only while installation consent is given, widget sync is not disabled, and their
 * owner and session epoch match the current session. The configuration carries a revision that
 * snapshots must echo as configRevision, so bumping it makes older snapshots stop being returned.
 * Snapshots rotate from "current" to "previous", and publish guards this with a
 * publicationRevision check. Mutating calls lock on the shared session coordinator, and image
 * files are pruned after publishing or invalidating items.
 */
package com.melvolor.android.widget

import android.content.Context
import android.util.AtomicFile
import com.melvolor.android.session.SharedSessionStore
import java.io.File
import java.time.Instant
import java.time.ZoneOffset
import org.json.JSONArray
import org.json.JSONObject

class WidgetSnapshotStore(context: Context) {
    private val sessionStore = SharedSessionStore.get(context)
    val root: File = File(context.filesDir, "outfit-widget")

    private fun file(name: String) = File(root, "$name.json")
    /**
     * Returns null when the file is missing or is not valid JSON, so callers treat a corrupt file
     * like an absent one.
     */
    private fun raw(name: String) = runCatching { JSONObject(file(name).readText()) }.getOrNull()

    /**
     * Uses AtomicFile so a crash mid-write leaves the earlier contents readable; on failure the
     * partial write is discarded and the exception rethrown.
     */
    private fun write(name: String, value: JSONObject) {
        root.mkdirs()
        val target = file(name)
        val atomic = AtomicFile(target)
        val output = atomic.startWrite()
        try {
            output.write(value.toString().toByteArray())
            atomic.finishWrite(output)
        } catch (failure: Exception) {
            atomic.failWrite(output)
            throw failure
        }
    }

    /**
     * Missing consent, disabled sync, no session, or a mismatched schema, owner or epoch all yield
     * null, which also makes snapshot and publish give up.
     */
    fun config(): JSONObject? {
        if (!sessionStore.preferences.getBoolean("installationConsent", false) ||
            sessionStore.preferences.getBoolean("widgetSyncDisabled", false)) return null
        val session = sessionStore.coordinator.current() ?: return null
        val value = raw("config") ?: return null
        if (value.optInt("schemaVersion") != 1 ||
            value.optString("ownerUserId") != session.userId ||
            value.optString("sessionEpoch") != session.epoch
        ) return null
        return value
    }

    /**
     * Throws when no one is signed in or any field check fails. The revision continues from the
     * stored config, so a stored 4 becomes 5, and both snapshots are deleted because they were
     * built for the old configuration.
     */
    fun configure(value: JSONObject): Boolean = synchronized(sessionStore.coordinator) {
        val session = sessionStore.coordinator.current() ?: error("尚未登录")
        require(value.optInt("schemaVersion") == 1)
        require(value.optString("ownerUserId") == session.userId)
        require(value.optString("sessionEpoch") == session.epoch)
        require(value.getDouble("latitude") in -90.0..90.0)
        require(value.getDouble("longitude") in -180.0..180.0)
        value.put("revision", (raw("config")?.optInt("revision") ?: 0) + 1)
            .put("enabled", true)
        write("config", value)
        file("current").delete()
        file("previous").delete()
    }

    fun snapshot(id: String? = null): JSONObject? {
        val config = config() ?: return null
        if (!config.optBoolean("enabled", true)) return null
        // Without an id only the current snapshot qualifies; with an id the previous one is
        // searched too, so a lookup still resolves just after publish rotates it out.
        val candidates = if (id == null) listOfNotNull(raw("current")) else listOfNotNull(raw("current"), raw("previous"))
        return candidates.firstOrNull {
            it.optInt("schemaVersion") == 1 &&
                it.optString("ownerUserId") == config.optString("ownerUserId") &&
                it.optString("sessionEpoch") == config.optString("sessionEpoch") &&
                it.optInt("configRevision") == config.optInt("revision") &&
                (id == null || it.optString("snapshotId") == id)
        }
    }

    /**
     * Succeeds only if the stored config still has the expected epoch and revision, and revision
     * equals the current snapshot's publicationRevision (0 when there is none). With current at 3
     * and revision 3, current moves to previous and value is stored with 4; a concurrent publisher
     * still passing 3 then fails.
     */
    fun publish(value: JSONObject, expected: JSONObject, revision: Int): Boolean =
        synchronized(sessionStore.coordinator) {
            val stored = config() ?: return false
            if (!stored.optBoolean("enabled", true) ||
                stored.optString("sessionEpoch") != expected.optString("sessionEpoch") ||
                stored.optInt("revision") != expected.optInt("revision")
            ) return false
            if ((raw("current")?.optInt("publicationRevision") ?: 0) != revision) return false
            raw("current")?.let { write("previous", it) }
            write("current", value.put("publicationRevision", revision + 1))
            pruneImages()
            true
        }

    /**
     * Bumps the config revision first, then deletes any snapshot that lists one of the given item
     * ids.
     */
    fun invalidateItems(ids: List<String>) {
        synchronized(sessionStore.coordinator) {
            invalidate()
            listOf("current", "previous").forEach { name ->
                val value = raw(name) ?: return@forEach
                val items = value.optJSONArray("items") ?: JSONArray()
                if ((0 until items.length()).any {
                        ids.contains(items.getJSONObject(it).optString("itemId"))
                    }) file(name).delete()
            }
            pruneImages()
        }
    }

    /**
     * Writes the new revision into both snapshots as well, so they stay valid; only configure and
     * invalidateItems drop snapshots.
     */
    fun invalidate() {
        synchronized(sessionStore.coordinator) {
            val value = raw("config") ?: return@synchronized
            val nextRevision = value.optInt("revision") + 1
            write("config", value.put("revision", nextRevision))
            listOf("current", "previous").forEach { name ->
                raw(name)?.let { write(name, it.put("configRevision", nextRevision)) }
            }
        }
    }

    fun clear() {
        synchronized(sessionStore.coordinator) { root.deleteRecursively() }
    }

    /**
     * Accepts only a bare name of letters, digits, underscores or hyphens ending in .jpg or .png,
     * so the name cannot contain a path separator.
     */
    fun imagePath(relative: String): File? =
        if (relative.matches(Regex("^[A-Za-z0-9_-]+\\.(jpg|png)$"))) File(root, relative) else null

    private fun pruneImages() {
        // Unreferenced images are deleted only when older than one minute, so images written in
        // the last minute survive even if no snapshot lists them yet.
        val referenced = listOfNotNull(raw("current"), raw("previous")).flatMap { value ->
            val items = value.optJSONArray("items") ?: JSONArray()
            (0 until items.length()).map { items.getJSONObject(it).optString("imagePath") }
        }.toSet()
        root.listFiles()
            ?.filter { it.extension in listOf("jpg", "png") && it.name !in referenced &&
                it.lastModified() < System.currentTimeMillis() - 60_000 }
            ?.forEach { it.delete() }
        // Cap the image cache at 20 MiB, deleting the oldest files first.
        val images = root.listFiles()?.filter { it.extension in listOf("jpg", "png") }?.sortedBy { it.lastModified() } ?: emptyList()
        var remaining = images.sumOf { it.length() }
        // Walks oldest first and stops deleting once the running total is within the cap;
        // referenced images can be removed here too.
        images.forEach { image ->
            if (remaining > 20 * 1024L * 1024L) {
                remaining -= image.length()
                image.delete()
            }
        }
    }

    companion object {
        /**
         * Uses a fixed UTC+8 offset, so an instant at 20:00 UTC falls on the next calendar day.
         */
        fun businessDate(now: Instant = Instant.now()): String =
            now.atOffset(ZoneOffset.ofHours(8)).toLocalDate().toString()
    }
}
