/*
 * Draws the today-outfit home-screen widget from the stored snapshot and asks the launcher to pin
 * it. The provider callbacks only hand work to WidgetScheduler. render, which HomeWidgetChannel
 * calls after state changes, reads one snapshot and builds RemoteViews for every placed widget
 * through outfitViews. Each widget gets a click intent that opens MainActivity with a launch URL
 * carrying the snapshot id. requestPin uses outfitViews for its preview when WidgetPolicy allows
 * it, and a static preview layout otherwise.
 */
package com.melvolor.android.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import com.melvolor.android.MainActivity
import com.melvolor.android.R
import com.melvolor.android.session.SharedSessionStore
import java.time.Instant
import java.time.ZoneOffset
import org.json.JSONObject

/** Home-screen widget showing today's outfit. */
class TodayOutfitWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        WidgetScheduler.requestRender(context)
    }

    override fun onEnabled(context: Context) = WidgetScheduler.requestRender(context)
    /**
     * Android calls onDisabled when the last widget instance is removed, so scheduled work is
     * cancelled at that point.
     */
    override fun onDisabled(context: Context) = WidgetScheduler.cancel(context)

    companion object {
        fun render(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            val ids = manager.getAppWidgetIds(ComponentName(context, TodayOutfitWidgetProvider::class.java))
            val store = WidgetSnapshotStore(context)
            // All widget ids in this pass share this one snapshot read.
            val snapshot = store.snapshot()
            ids.forEach { id ->
                val views = outfitViews(context, store, snapshot)
                val snapshotId = WidgetPolicy.launchSnapshotId(snapshot)
                // Intent equality ignores extras, so the action embeds both the widget id and the
                // snapshot id. Together with the id used as the request code, this keeps
                // FLAG_UPDATE_CURRENT from merging the intents of different widgets or snapshots.
                val launch = Intent(context, MainActivity::class.java)
                    .putExtra("widgetLaunch", "melvolor-widget://outfit?snapshotId=$snapshotId")
                    .setAction("com.melvolor.WIDGET.$id.$snapshotId")
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                views.setOnClickPendingIntent(
                    R.id.widget_root,
                    PendingIntent.getActivity(
                        context,
                        id,
                        launch,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                    ),
                )
                manager.updateAppWidget(id, views)
            }
        }

        fun requestPin(context: Context): Boolean {
            // Pinning needs API 26. The method returns false below that or when the launcher lacks
            // support; otherwise it returns the launcher's answer from requestPinAppWidget.
            if (Build.VERSION.SDK_INT < 26) return false
            val manager = AppWidgetManager.getInstance(context)
            if (!manager.isRequestPinAppWidgetSupported) return false
            val store = WidgetSnapshotStore(context)
            val snapshot = store.snapshot()
            val previewReady = WidgetPolicy.canPreview(snapshot, WidgetSnapshotStore.businessDate())
            val preview = if (previewReady) outfitViews(context, store, snapshot)
            else RemoteViews(context.packageName, R.layout.today_outfit_widget_preview)
            return manager.requestPinAppWidget(
                ComponentName(context, TodayOutfitWidgetProvider::class.java),
                Bundle().apply { putParcelable(AppWidgetManager.EXTRA_APPWIDGET_PREVIEW, preview) },
                null,
            )
        }

        private fun outfitViews(
            context: Context,
            store: WidgetSnapshotStore,
            snapshot: JSONObject?,
        ): RemoteViews {
            val items = snapshot?.optJSONArray("items")
            val weather = snapshot?.optJSONObject("weather")
            // With no snapshot the date defaults to today, so sameDay is true in that case.
            val snapshotDate = snapshot?.optString("businessDate") ?: WidgetSnapshotStore.businessDate()
            val today = WidgetSnapshotStore.businessDate()
            val sameDay = snapshotDate == today
            // Weather counts as fresh only if all of these hold: the snapshot is from the same
            // day, the temperature is numeric, stale is explicitly false, and fetchedAt lies
            // within the last two hours and not in the future. For example, a fetch 90 minutes ago
            // passes, while one 3 hours ago or an unparseable time fails.
            val weatherFresh = sameDay &&
                weather != null &&
                weather.opt("temperature") is Number &&
                !weather.optBoolean("stale", true) &&
                runCatching {
                    val fetched = Instant.parse(weather.getString("fetchedAt"))
                    !fetched.isAfter(Instant.now()) &&
                        fetched.isAfter(Instant.now().minusSeconds(2 * 60 * 60))
                }.getOrDefault(false)
            val imageViews = intArrayOf(
                R.id.widget_image_0, R.id.widget_image_1, R.id.widget_image_2,
                R.id.widget_image_3, R.id.widget_image_4,
            )
            val itemViews = intArrayOf(
                R.id.widget_item_0, R.id.widget_item_1, R.id.widget_item_2,
                R.id.widget_item_3, R.id.widget_item_4,
            )
            val nameViews = intArrayOf(
                R.id.widget_name_0, R.id.widget_name_1, R.id.widget_name_2,
                R.id.widget_name_3, R.id.widget_name_4,
            )
            val hasOutfit = (items?.length() ?: 0) > 0
            val views = RemoteViews(context.packageName, R.layout.today_outfit_widget)
            views.setTextViewText(R.id.widget_header, WidgetPolicy.header(snapshot, WidgetSnapshotStore.businessDate()))
            // optString returns empty rather than null, so the fallback label is used only when
            // weather is absent. The temperature is appended only when the weather is fresh.
            views.setTextViewText(
                R.id.widget_weather,
                (weather?.optString("city") ?: "穿什么") +
                    if (weatherFresh) " ${weather?.opt("temperature")}°" else "",
            )
            views.setViewVisibility(R.id.widget_items, if (hasOutfit) View.VISIBLE else View.GONE)
            views.setViewVisibility(R.id.widget_empty, if (hasOutfit) View.GONE else View.VISIBLE)
            views.setViewVisibility(R.id.widget_footer, if (hasOutfit) View.VISIBLE else View.GONE)
            // There are exactly five slots. Slots without an item are hidden, and items beyond
            // five are only counted in the footer.
            for (index in 0 until 5) {
                val item = items?.optJSONObject(index)
                val visible = item != null
                views.setViewVisibility(itemViews[index], if (visible) View.VISIBLE else View.GONE)
                val file = item?.optString("imagePath")?.let { store.imagePath(it) }
                // A missing path or a file that fails to decode falls back to the system gallery
                // icon.
                val bitmap = file?.let { BitmapFactory.decodeFile(it.path) }
                if (bitmap != null) views.setImageViewBitmap(imageViews[index], bitmap)
                else views.setImageViewResource(imageViews[index], android.R.drawable.ic_menu_gallery)
                // optString never yields null, so the fallback description applies only when the
                // slot has no item.
                views.setContentDescription(imageViews[index], item?.optString("name") ?: "衣物")
                views.setTextViewText(
                    nameViews[index],
                    WidgetPolicy.shortName(item?.optString("name").orEmpty()),
                )
            }
            // The first matching branch wins. With no snapshot, the order is: no session (or a
            // session lookup that throws), then sync disabled, then invalid selection, then not
            // set up. Otherwise it checks the explicit states, then empty items, then an older
            // date, then the offline cache, and finally confirmed versus recommended.
            val message = when {
                snapshot == null && runCatching { SharedSessionStore.get(context).coordinator.current() }.getOrNull() == null -> "请打开 App 登录后查看穿搭"
                snapshot == null && context.getSharedPreferences("melvolor_widget", Context.MODE_PRIVATE)
                    .getBoolean("widgetSyncDisabled", false) -> "桌面同步已关闭"
                snapshot == null && context.getSharedPreferences("melvolor_widget", Context.MODE_PRIVATE)
                    .getBoolean("widgetSelectionInvalid", false) -> "请重新选择衣橱"
                snapshot == null -> "打开 App 设置桌面穿搭"
                snapshot.optString("state") == "loginRequired" -> "请打开 App 重新登录"
                snapshot.optString("state") == "insufficientWardrobe" -> "衣物不足，打开 App 补充衣橱"
                snapshot.optString("state") == "invalidSelection" -> "请重新选择衣橱"
                snapshot.optString("state") == "weatherUnavailable" -> "天气暂不可用，稍后再试"
                (items?.length() ?: 0) == 0 -> "暂未取得搭配，轻点打开 App"
                !sameDay -> "待更新 · 以上为原日期方案"
                snapshot.optString("state") == "offlineCached" -> "暂未更新"
                snapshot.optBoolean("confirmed") -> "已选方案"
                else -> "推荐方案"
            }
            // fetchedAt is shown as HH:mm at UTC+8, for example 01:30Z gives 09:30, and take(5)
            // drops any seconds. An unparseable value shows nothing.
            val updated = snapshot?.optString("fetchedAt")?.let {
                runCatching {
                    Instant.parse(it).atOffset(ZoneOffset.ofHours(8)).toLocalTime().toString().take(5)
                }.getOrNull()
            }
            views.setTextViewText(R.id.widget_empty, "$message\n轻点打开穿什么")
            // The reason line appears only when the weather is fresh; otherwise a fixed
            // placeholder is shown.
            views.setTextViewText(R.id.widget_status, if (weatherFresh) snapshot?.optString("reason").orEmpty() else "天气待更新")
            views.setTextViewText(
                R.id.widget_updated,
                (if ((items?.length() ?: 0) > 5) "另有 ${items!!.length() - 5} 件 · " else "") +
                    (updated?.let { "更新于 $it" } ?: ""),
            )
            return views
        }
    }
}
