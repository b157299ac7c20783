/*
 * Owns two WorkManager jobs for the widget: a unique one-off render and a unique hourly refresh
 * that requires network. schedule registers the refresh only when a widget is placed and the store
 * has a config. cancel removes the refresh by the same unique name, so the two name strings must
 * stay identical.
 */
package com.melvolor.android.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

internal object WidgetScheduler {
    fun requestRender(context: Context) {
        // KEEP drops a new render request while one is already enqueued, so requests are not
        // stacked.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "today_outfit_widget_render",
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequest.Builder(WidgetRenderWorker::class.java).build(),
        )
    }

    /**
     * Only instances of TodayOutfitWidgetProvider are counted.
     */
    fun hasWidgets(context: Context) = AppWidgetManager.getInstance(context)
        .getAppWidgetIds(
            ComponentName(context, TodayOutfitWidgetProvider::class.java),
        ).isNotEmpty()

    fun schedule(context: Context) {
        if (!hasWidgets(context) || WidgetSnapshotStore(context).config() == null) return
        val request = PeriodicWorkRequestBuilder<WidgetRefreshWorker>(60, TimeUnit.MINUTES)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .build()
        // KEEP leaves an existing refresh job and its timing as they are, so the schedule call
        // made after every render does not reset the interval.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "today_outfit_widget_refresh",
            ExistingPeriodicWorkPolicy.KEEP,
            request,
        )
    }

    /**
     * Only the periodic refresh is cancelled; a pending render job is left alone.
     */
    fun cancel(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork("today_outfit_widget_refresh")
    }
}
