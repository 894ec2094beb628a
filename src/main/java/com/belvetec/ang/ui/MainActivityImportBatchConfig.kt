/*
 * Imports batch config text into the view model's current subscription, then reports the counts on
 * the main thread after a half-second pause.
 */
package com.belvetec.ang.ui

import android.util.Log
import com.belvetec.ang.handler.AngConfigManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun MainActivity.importBatchConfigInBackground (
    text: String?
): Unit {
    try {
        val (count, countSub) = AngConfigManager.importBatchConfig(text, mainViewModel.subscriptionId, true)
        delay(500L)
        withContext(Dispatchers.Main) {
            importBatchDone(count, countSub)
        }
    } catch (e: Exception) {
        // Failures show the error toast on Main; the log keeps only the exception type.
        withContext(Dispatchers.Main) {
            onImportBatchConfigFailed()
        }
        Log.e("com.example.vpn", "Failed to import batch config; type=${e.javaClass.simpleName}")
    }
}
