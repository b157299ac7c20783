/*
 * Checks WidgetPolicy's pure rules against one fixed clock: when a cached widget snapshot may be
 * reused or published, which header it gets, which image URLs an item offers, and how short names
 * and widget content are built. Each boundary is reached by moving one snapshot field or instant
 * while the others keep their reusable defaults.
 */
package com.melvolor.android.widget

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class WidgetPolicyTest {
    private val now = Instant.parse("2026-05-03T04:00:00Z")
    /**
     * The defaults are a ready snapshot for the clock's own business day, fetched 30 minutes
     * before now, with one empty item, so each case is one change away from a reusable snapshot.
     */
    private fun snapshot(state: String = "ready", date: String = "2026-05-03", fetched: String = "2026-05-03T03:30:00Z", items: Int = 1) =
        JSONObject().put("state", state).put("businessDate", date).put("fetchedAt", fetched)
            .put("items", JSONArray().apply { repeat(items) { put(JSONObject()) } })

    @Test
    fun aSnapshotIsReusedOnlyWithinTheHourAfterItWasFetched() {
        // Reuse needs fetchedAt strictly under an hour old and not after now: 59 min 59 s passes,
        // exactly 60 min fails, one second in the future fails, and so does text that does not
        // parse as an instant.
        assertTrue(WidgetPolicy.canReuse(snapshot(fetched = "2026-05-03T03:00:01Z"), "2026-05-03", now))
        assertTrue(WidgetPolicy.canReuse(snapshot(state = "confirmed"), "2026-05-03", now))
        assertFalse(WidgetPolicy.canReuse(snapshot(fetched = "2026-05-03T03:00:00Z"), "2026-05-03", now))
        assertFalse(WidgetPolicy.canReuse(snapshot(fetched = "2026-05-03T04:00:01Z"), "2026-05-03", now))
        assertFalse(WidgetPolicy.canReuse(snapshot(fetched = "soon"), "2026-05-03", now))
        // The state must also be ready or confirmed, the items non-empty and the business date the
        // one asked for.
        assertFalse(WidgetPolicy.canReuse(snapshot(state = "offlineCached"), "2026-05-03", now))
        assertFalse(WidgetPolicy.canReuse(snapshot(items = 0), "2026-05-03", now))
        assertFalse(WidgetPolicy.canReuse(snapshot(date = "2026-05-02"), "2026-05-03", now))
    }

    @Test
    fun theHeaderNamesWhatTheSnapshotHolds() {
        // A missing or itemless snapshot gets the generic title; another day's snapshot shows its
        // raw date, today's offline copy the short month-day form; confirmed outranks the plain
        // recommendation.
        assertEquals("今日穿搭 · 5月3日", WidgetPolicy.header(null, "2026-05-03"))
        assertEquals("今日穿搭 · 5月3日", WidgetPolicy.header(snapshot(items = 0), "2026-05-03"))
        assertEquals("待更新 · 2026-05-02", WidgetPolicy.header(snapshot(date = "2026-05-02"), "2026-05-03"))
        assertEquals("待更新 · 5月3日", WidgetPolicy.header(snapshot(state = "offlineCached"), "2026-05-03"))
        assertEquals("今日已选 · 5月3日", WidgetPolicy.header(snapshot().put("confirmed", true), "2026-05-03"))
        assertEquals("今日推荐 · 5月3日", WidgetPolicy.header(snapshot(), "2026-05-03"))
    }

    @Test
    fun publishingStopsOnceTheBusinessDayRollsOverAtUtc8() {
        // 16:00 UTC is midnight at UTC+8, where the business day ends.
        assertTrue(WidgetPolicy.canPublish("2026-05-03", Instant.parse("2026-05-03T15:59:59Z")))
        assertFalse(WidgetPolicy.canPublish("2026-05-03", Instant.parse("2026-05-03T16:00:00Z")))
    }

    @Test
    fun imageUrlsPutCutoutsFirstAndKeepOnlyHttps() {
        val item = JSONObject()
            .put("image", JSONObject().put("url", "https://a/1.png").put("cutoutUrl", "http://a/2.png"))
            .put("displayImage", JSONObject().put("url", "https://a/1.png").put("cutoutUrl", "https://a/3.png"))
            .put("sourceImage", JSONObject().put("url", "https:///nohost.png"))
        // The http cutout and the host-less URL are dropped, cutouts come before plain URLs, and
        // the URL given twice appears once.
        assertEquals(listOf("https://a/3.png", "https://a/1.png"), WidgetPolicy.imageURLs(item))
    }

    @Test
    fun namesLoseALeadingColourAndAWornRecordWinsOverTheRecommendation() {
        // A leading colour is removed only if something follows it; a blank name falls back to a
        // default.
        assertEquals(listOf("牛仔裤", "衬衫", "红色", "衣物"), listOf("深蓝牛仔裤", " 白色衬衫 ", "红色", " ").map(WidgetPolicy::shortName))
        val recommendation = JSONObject().put("id", "rec-1").put("title", "推荐").put("items", JSONArray().put(1))
        val worn = JSONObject().put("id", "record-1").put("sourceRecommendationId", "rec-0").put("items", JSONArray().put(2))
        // A worn record wins: confirmed, its own id and items, and its sourceRecommendationId as
        // the recommendation id.
        assertEquals(listOf(true, "record-1", "rec-0", "[2]"), WidgetPolicy.content(worn, recommendation).let {
            listOf(it.get("confirmed"), it.get("wornRecordId"), it.get("recommendationId"), it.get("items").toString())
        })
        assertEquals(listOf(false, "", "rec-1", "推荐"), WidgetPolicy.content(null, recommendation).let {
            listOf(it.get("confirmed"), it.get("wornRecordId"), it.get("recommendationId"), it.get("title"))
        })
    }
}
