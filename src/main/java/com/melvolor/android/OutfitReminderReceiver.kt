package com.melvolor.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** The reminder alarm, boot, app update and clock changes all go to the scheduler. */
class OutfitReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) = OutfitReminderScheduler.receive(context, intent)
}
