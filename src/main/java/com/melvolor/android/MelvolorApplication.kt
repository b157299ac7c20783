package com.melvolor.android

import android.app.Application
import androidx.work.Configuration

/** WorkManager initialises on first use with this configuration. */
class MelvolorApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
