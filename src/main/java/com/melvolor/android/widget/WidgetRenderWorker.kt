/*
 * One-off job that renders the widget and then calls schedule, which registers the hourly refresh
 * when its conditions hold.
 */
package com.melvolor.android.widget

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class WidgetRenderWorker(
    context: Context,
    parameters: WorkerParameters,
) : Worker(context, parameters) {
    override fun doWork(): Result {
        TodayOutfitWidgetProvider.render(applicationContext)
        WidgetScheduler.schedule(applicationContext)
        return Result.success()
    }
}
