/*
 * Runs one update check per periodic job: it reports success when disabled or when no newer
 * release exists, and asks for a retry on any exception from fetching or notifying.
 */
package com.belvetec.ang.handler

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class AppUpdateWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        if (!AppUpdateManager.enabled(applicationContext)) return Result.success()
        return try {
            AppUpdateManager.fetch()?.let { AppUpdateManager.notify(applicationContext, it) }
            Result.success()
        } catch (_: Exception) {
            Result.retry()
        }
    }
}
