/*
 * Tests the home widget channel with the app, the local API server and a placed
 * TodayOutfitWidgetProvider widget. configured() is the common setup. It starts the server, logs
 * in, places one widget and sends "configure", which loads the outfit for the business date,
 * caches its images under filesDir/outfit-widget and redraws the widget; it then returns the
 * resulting snapshot. The tests check the widget's drawn texts through shown() and query the
 * snapshot, config, telemetry and launch URL over the channel. dart, epoch and widgetId must be
 * set, by configured() or by the test itself, before use.
 */
package com.melvolor.android.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.melvolor.android.AppTest
import com.melvolor.android.Dart
import com.melvolor.android.MainActivity
import com.melvolor.android.R
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class HomeWidgetChannelTest : AppTest() {
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(context))
    /**
     * The business date is read when the test instance is created. The header and the server
     * record in the tests are built from it.
     */
    private val today = WidgetSnapshotStore.businessDate()
    private var widgetId = 0
    private lateinit var dart: Dart
    private lateinit var epoch: Any

    /**
     * The session epoch ties the widget config to the current login.
     */
    private fun config(user: String = "user-1") = mapOf("schemaVersion" to 1, "ownerUserId" to user, "sessionEpoch" to epoch,
        "latitude" to 31.2, "longitude" to 121.5, "wardrobeId" to "wardrobe-1", "cityLabel" to "上海", "scenario" to "casual")

    /** Logged in with consent, one widget placed, and the widget configured: the latest snapshot. */
    private fun configured(data: JSONObject = data()): Map<*, *> {
        val api = server(data)
        dart = launch()
        epoch = dart.login(api)["epoch"]!!
        widgetId = widgets.createWidgets(TodayOutfitWidgetProvider::class.java, R.layout.today_outfit_widget, 1)[0]
        // This only checks that configure was answered; the published snapshot is read on the next
        // line.
        assertTrue(dart.call(WIDGET, "configure", config()).done)
        return dart.call(WIDGET, "snapshot").value as Map<*, *>
    }

    private fun shown() = Dart.texts(widgets.getViewFor(widgetId))

    /**
     * Item names in snapshot order. Throws if the snapshot is null or has no items list.
     */
    private fun items(snapshot: Map<*, *>?) = (snapshot?.get("items") as List<*>).map { (it as Map<*, *>)["name"] }

    @Test
    fun configurePublishesTheOutfitWithCachedImagesAndRedrawsTheWidget() {
        val snapshot = configured()
        assertEquals("wardrobe-1", (dart.call(WIDGET, "config").value as Map<*, *>)["wardrobeId"])
        // configure leaves exactly one enqueued unique work under this name.
        val refresh = WorkManager.getInstance(context).getWorkInfosForUniqueWork("today_outfit_widget_refresh").get()
        assertEquals(WorkInfo.State.ENQUEUED, refresh.single().state)
        assertEquals(listOf("白色衬衫", "深蓝牛仔裤", "米色风衣", "白色运动鞋"), items(snapshot))
        (snapshot["items"] as List<*>).forEach {
            // imagePath turns the snapshot's image path into an absolute PNG path inside
            // filesDir/outfit-widget.
            val path = dart.call(WIDGET, "imagePath", mapOf("path" to (it as Map<*, *>)["imagePath"])).value as String
            assertTrue(path.startsWith(File(context.filesDir, "outfit-widget").path) && path.endsWith(".png"))
            assertNotNull(BitmapFactory.decodeFile(path))
        }
        // A path that climbs out of the directory with ".." is answered null.
        assertEquals(null, dart.call(WIDGET, "imagePath", mapOf("path" to "../config.json")).value)
        val texts = shown()
        // The header drops the leading zeros of the month and day taken from the yyyy-MM-dd
        // business date.
        assertTrue(texts.containsAll(listOf("今日推荐 · ${today.substring(5, 7).toInt()}月${today.substring(8).toInt()}日", "上海 12°", "衬衫", "运动鞋")))
        assertTrue(widgets.getViewFor(widgetId).findViewById<ImageView>(R.id.widget_image_0).drawable is BitmapDrawable)
        // The config belongs to user-1, so configuring for user-2 is refused.
        assertEquals("widget_unavailable", dart.call(WIDGET, "configure", config(user = "user-2")).error)
        // presence is true here, where a widget is placed and configured.
        assertEquals(true, dart.call(WIDGET, "presence").value)
    }

    @Test
    fun refreshReusesAFreshSnapshotUnlessForcedAndOlderSnapshotsResolveById() {
        val first = configured()["snapshotId"]
        // A non-forced refresh keeps the current snapshot, while a forced one replaces it.
        dart.call(WIDGET, "refresh", mapOf("force" to false))
        assertEquals(first, (dart.call(WIDGET, "snapshot").value as Map<*, *>)["snapshotId"])
        dart.call(WIDGET, "refresh", mapOf("force" to true))
        assertNotEquals(first, (dart.call(WIDGET, "snapshot").value as Map<*, *>)["snapshotId"])
        // The replaced snapshot can still be fetched by its id; an unknown id gives null.
        assertEquals(first, (dart.call(WIDGET, "snapshot", mapOf("snapshotId" to first)).value as Map<*, *>)["snapshotId"])
        assertNull(dart.call(WIDGET, "snapshot", mapOf("snapshotId" to "unknown")).value)
    }

    @Test
    fun telemetryIsKeptWithConsentUntilAcknowledged() {
        configured()
        val events = dart.call(WIDGET, "events").value as List<*>
        // configure records one telemetry event, with state ready and published true.
        assertEquals("ready" to true, (events.single() as Map<*, *>).let { it["state"] to it["published"] })
        // ackEvents removes events by id.
        dart.call(WIDGET, "ackEvents", mapOf("ids" to listOf((events.single() as Map<*, *>)["id"])))
        assertEquals(emptyList<Any>(), dart.call(WIDGET, "events").value)
        dart.call(SESSION, "setInstallationConsent", mapOf("consent" to false))
        // Without installation consent, events returns nothing even after an append.
        WidgetTelemetry(context).append(JSONObject().put("state", "ready"))
        assertEquals(emptyList<Any>(), dart.call(WIDGET, "events").value)
    }

    @Test
    fun pinningNeedsLauncherSupport() {
        dart = launch()
        // The answer is false until the shadow AppWidgetManager reports that pinning is supported.
        assertEquals(false, dart.call(WIDGET, "requestPin").value)
        widgets.setRequestPinAppWidgetSupported(true)
        assertEquals(true, dart.call(WIDGET, "requestPin").value)
    }

    @Test
    fun removingTheChosenWardrobeInvalidatingItsItemsOrClearingDropsTheOutfit() {
        configured()
        // Removing another wardrobe or invalidating an unrelated item keeps the snapshot, while
        // invalidating item-2 drops it.
        dart.call(WIDGET, "removeWardrobe", mapOf("wardrobeId" to "wardrobe-2"))
        assertNotNull(dart.call(WIDGET, "snapshot").value)
        dart.call(WIDGET, "invalidateItems", mapOf("ids" to listOf("item-9")))
        assertNotNull(dart.call(WIDGET, "snapshot").value)
        dart.call(WIDGET, "invalidateItems", mapOf("ids" to listOf("item-2")))
        assertNull(dart.call(WIDGET, "snapshot").value)
        // Removing the configured wardrobe draws the "choose a wardrobe again" message; clear
        // removes the config and draws the sync-off message.
        dart.call(WIDGET, "removeWardrobe", mapOf("wardrobeId" to "wardrobe-1"))
        assertTrue("请重新选择衣橱\n轻点打开穿什么" in shown())
        dart.call(WIDGET, "clear")
        assertNull(dart.call(WIDGET, "config").value)
        assertTrue("桌面同步已关闭\n轻点打开穿什么" in shown())
    }

    @Test
    fun todaysRecordOnTheServerShowsAsTheChosenOutfit() {
        val data = data()
        // Adds a record dated today in wardrobe-1, with items item-5 and item-2, to the first
        // user's outfitRecords.
        data.getJSONArray("users").getJSONObject(0).getJSONArray("outfitRecords").put(JSONObject().put("id", "record-9")
            .put("date", today).put("wardrobeId", "wardrobe-1").put("sourceRecommendationId", "rec-9").put("title", "约会")
            .put("scenario", "date").put("itemIds", JSONArray().put("item-5").put("item-2")))
        val snapshot = configured(data)
        // The snapshot is confirmed and carries the record's id and its source recommendation, and
        // its items follow the record's order.
        assertEquals(listOf("confirmed", "record-9", "rec-9"), listOf(snapshot["state"], snapshot["wornRecordId"], snapshot["recommendationId"]))
        assertEquals(listOf("红色针织衫", "深蓝牛仔裤"), items(snapshot))
        assertTrue(shown().first().startsWith("今日已选"))
    }

    @Test
    fun weatherTheServerCannotGiveShowsTheWeatherUnavailableMessage() {
        // Without weather data on the server, the snapshot's state becomes weatherUnavailable.
        val snapshot = configured(data().apply { remove("weather") })
        assertEquals("weatherUnavailable", snapshot["state"])
        assertTrue("天气暂不可用，稍后再试\n轻点打开穿什么" in shown())
    }

    @Test
    fun thePlacedWidgetIsDrawnByTheRenderWorkerAndRefreshedByTheRefreshWorker() {
        dart = launch()
        widgetId = widgets.createWidgets(TodayOutfitWidgetProvider::class.java, R.layout.today_outfit_widget, 1)[0]
        // Before any login, placing a widget alone is enough for the render worker to draw the
        // login prompt.
        assertTrue(Dart.runUntil { "请打开 App 登录后查看穿搭\n轻点打开穿什么" in shown() })
        // configured() launches again and places a second widget; widgetId now points at that one.
        configured()
        // With current.json deleted, the wait below can pass only once the refresh worker has
        // drawn the items and the snapshot is readable again.
        File(context.filesDir, "outfit-widget/current.json").delete()
        WorkManager.getInstance(context).enqueue(OneTimeWorkRequest.Builder(WidgetRefreshWorker::class.java).build())
        assertTrue(Dart.runUntil { shown().contains("衬衫") && dart.call(WIDGET, "snapshot").value != null })
    }

    @Test
    fun aTapOpensMainActivityAndDartGetsTheLaunchUrlOnce() {
        configured()
        val snapshotId = (dart.call(WIDGET, "snapshot").value as Map<*, *>)["snapshotId"]
        // Clicking the root view fires the widget's PendingIntent, which starts MainActivity.
        widgets.getViewFor(widgetId).findViewById<View>(R.id.widget_root).performClick()
        val tap = shadowOf(context).nextStartedActivity
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        val url = "melvolor-widget://outfit?snapshotId=$snapshotId"
        val opened = launch(tap)
        assertEquals(url, opened.call(WIDGET, "getLaunch").value)
        // getLaunch hands the URL out only once.
        assertNull(opened.call(WIDGET, "getLaunch").value)
        // A copy of the tap delivered to the running activity is pushed to Dart as onLaunch;
        // runUntil lets the main looper deliver it.
        controller.newIntent(Intent(tap))
        assertTrue(Dart.runUntil(1_000) { opened.received.any { it.second.method == "onLaunch" && it.second.arguments == url } })
    }
}
