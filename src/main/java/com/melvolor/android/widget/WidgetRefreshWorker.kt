/*
 * Periodic job that runs a coordinator refresh and then a render only while at least one widget is
 * placed. It returns success in both cases.
 */
package com.melvolor.android.widget

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class WidgetRefreshWorker(
    context: Context,
    parameters: WorkerParameters,
) : Worker(context, parameters) {
    override fun doWork(): Result {
        if (WidgetScheduler.hasWidgets(applicationContext)) {
            WidgetRefreshCoordinator(applicationContext).refresh()
            TodayOutfitWidgetProvider.render(applicationContext)
        }
        return Result.success()
    }
}
