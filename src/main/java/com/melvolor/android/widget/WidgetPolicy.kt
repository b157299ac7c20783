/*
 * Pure decision and formatting helpers over widget snapshot, weather and recommendation JSON: they
 * pick image URLs, shorten item names, build the header line, trim weather to what a
 * recommendation needs, and decide whether a snapshot may be shown, previewed, reused or
 * published. The object keeps no state, and each function reads only its arguments, except
 * canPublish, which compares against WidgetSnapshotStore.businessDate. Missing keys fall back
 * through the opt* getters instead of throwing.
 */
package com.melvolor.android.widget

import java.net.URI
import java.time.Instant
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

internal object WidgetPolicy {
    fun imageURLs(item: JSONObject): List<String> {
        val variants = listOf("displayImage", "image", "sourceImage")
            .mapNotNull(item::optJSONObject)
        return listOf("cutoutUrl", "url").flatMap { key ->
            variants.mapNotNull { variant ->
                variant.optString(key).takeIf {
                    runCatching {
                        URI(it).let { uri -> uri.scheme == "https" && uri.host != null }
                    }.getOrDefault(false)
                }
            }
        }.distinct()
    }

    fun shortName(name: String): String {
        val compact = name.trim()
        // Strip a leading colour word from the item name.
        val withoutColor = compact.replaceFirst(
            Regex("""^(?:(?:浅|深)?[黑白灰蓝绿红黄紫棕咖米粉橙]色|浅蓝|深蓝|浅灰|深灰|浅绿|深绿)"""),
            "",
        ).trim()
        // If the name was only a colour word, the trimmed original is kept; a blank name gets a
        // fixed default label.
        return withoutColor.ifEmpty { compact.ifEmpty { "衣物" } }
    }

    /**
     * The date defaults to today when the snapshot is null or has no businessDate. A parseable ISO
     * date is shown as month and day only when it is today; otherwise the raw businessDate string
     * is shown.
     */
    fun header(snapshot: JSONObject?, today: String): String {
        val date = snapshot?.optString("businessDate", today) ?: today
        val current = date == today
        val formattedDate = runCatching {
            LocalDate.parse(date).let { "${it.monthValue}月${it.dayOfMonth}日" }
        }.getOrDefault(date)
        // The order sets precedence: having no items wins, then a past date or an offline cache,
        // then confirmed.
        val prefix = when {
            !hasContent(snapshot) -> "今日穿搭"
            !current || snapshot?.optString("state") == "offlineCached" -> "待更新"
            snapshot?.optBoolean("confirmed") == true -> "今日已选"
            else -> "今日推荐"
        }
        return "$prefix · ${if (current) formattedDate else date}"
    }

    /**
     * Only the keys present under current are copied. rainProbability is always written, as 0 when
     * forecast or the key is missing.
     */
    fun recommendationWeather(weather: JSONObject): JSONObject {
        val current = weather.optJSONObject("current") ?: JSONObject()
        val compact = JSONObject()
        listOf("temperature", "feelsLike", "condition").forEach { key ->
            if (current.has(key)) compact.put(key, current.get(key))
        }
        compact.put("rainProbability", weather.optJSONObject("forecast")?.optInt("rainProbability") ?: 0)
        return compact
    }

    /**
     * A null snapshot or a missing items array counts as zero items.
     */
    fun hasContent(snapshot: JSONObject?) =
        (snapshot?.optJSONArray("items")?.length() ?: 0) > 0

    fun canUseCached(snapshot: JSONObject?) =
        hasContent(snapshot) &&
            snapshot?.optString("state") in listOf("ready", "confirmed", "offlineCached")

    /**
     * Adds a same-day check to canUseCached, so offline-cached content also qualifies when its
     * businessDate is today.
     */
    fun canPreview(snapshot: JSONObject?, today: String) =
        canUseCached(snapshot) && snapshot?.optString("businessDate") == today

    /**
     * Returns "setup" when there are no items, and also when snapshotId is missing.
     */
    fun launchSnapshotId(snapshot: JSONObject?) =
        if (hasContent(snapshot)) snapshot?.optString("snapshotId", "setup") ?: "setup"
        else "setup"

    /**
     * A null weather is rejected because its businessDate comparison with day fails. A mock
     * source, a stale flag or a non-numeric temperature also rejects it.
     */
    fun weatherUsable(weather: JSONObject?, day: String) =
        weather?.optString("source") != "mock" &&
            weather?.optBoolean("stale") != true &&
            weather?.optString("businessDate") == day &&
            weather?.optJSONObject("current")?.opt("temperature") is Number

    // Reusable only when fetched within the last hour and not in the future.
    fun canReuse(cached: JSONObject?, day: String, now: Instant) =
        cached?.optString("state") in listOf("ready", "confirmed") &&
            cached?.optString("businessDate") == day &&
            (cached?.optJSONArray("items")?.length() ?: 0) != 0 &&
            runCatching {
                // getString throws on a missing key and Instant.parse throws on a non-ISO value,
                // and both become false. Example: fetched 30 minutes ago gives true, but exactly
                // 3600 seconds ago gives false because isAfter is strict.
                val fetched = Instant.parse(cached?.getString("fetchedAt"))
                !fetched.isAfter(now) &&
                    fetched.isAfter(now.minusSeconds(3600))
            }.getOrDefault(false)

    /**
     * The default argument lets callers pass a fixed instant.
     */
    fun canPublish(startDate: String, now: Instant = Instant.now()) =
        startDate == WidgetSnapshotStore.businessDate(now)

    /**
     * A worn record overrides the recommendation for items, title and scenario, and sets
     * confirmed. Because optString never returns null, the recommendation's id is used only when
     * worn is null.
     */
    fun content(worn: JSONObject?, recommendation: JSONObject) =
        (worn ?: recommendation).let { source ->
            JSONObject()
                .put("items", source.optJSONArray("items") ?: JSONArray())
                .put("title", source.optString("title", "穿搭推荐"))
                .put("scenario", source.optString("scenario", "casual"))
                .put("confirmed", worn != null)
                .put("wornRecordId", worn?.optString("id").orEmpty())
                .put(
                    "recommendationId",
                    worn?.optString("sourceRecommendationId")
                        ?: recommendation.optString("id"),
                )
        }
}
