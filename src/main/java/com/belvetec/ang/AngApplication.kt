/*
 * Application subclass that keeps itself in a static field, initialises MMKV, then calls
 * AuthStore.migrateSensitiveValues and AppUpdateManager.schedule, and gives WorkManager a
 * configuration that logs at INFO and above.
 */
package com.belvetec.ang

import android.app.Application
import android.util.Log
import androidx.work.Configuration
import com.belvetec.ang.handler.AppUpdateManager
import com.belvetec.ang.handler.AuthStore
import com.tencent.mmkv.MMKV

class AngApplication : Application(), Configuration.Provider {
    companion object {
        lateinit var application: AngApplication
    }

    override fun onCreate() {
        super.onCreate()
        application = this
        // This must run before the two calls below and before any lazy MMKV store in the handler
        // objects is first opened.
        MMKV.initialize(this)
        AuthStore.migrateSensitiveValues()
        AppUpdateManager.schedule(this)
    }

    // WorkManager is initialised on demand with this configuration.
    override fun getWorkManagerConfiguration(): Configuration =
        Configuration.Builder()
            .setMinimumLoggingLevel(Log.INFO)
            .build()
}
