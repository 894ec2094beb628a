/*
 * Waits an optional delay, then measures the auto-selection candidate pool if nothing is
 * connecting or running. It saves each measured delay through MmkvManager and refreshes the UI on
 * the main thread, and a pool signature plus a timestamp limits unforced runs to one per five
 * minutes.
 */
package com.belvetec.ang.ui

import android.os.SystemClock
import android.util.Log

import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.V2RayServiceManager

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.runBackgroundWarmup(
    delayMs: Long,
    force: Boolean,
    reason: String,
) {
    var diagnostics: MainActivity.PingDiagnostics? = null
    try {
        if (delayMs > 0L) {
            delay(delayMs)
        }
        // Probing is skipped while selection, connection or the service is already active.
        if (autoSelectionRunning || isVpnConnecting || mainViewModel.isRunning.value == true || V2RayServiceManager.isRunning()) {
            return
        }

        val base = getBaseAutoCandidatePool(mainViewModel.serversCache.toList())
        if (base.isEmpty()) {
            return
        }

        // Order-sensitive hash of the guids; for example, an unchanged pool within 300000 ms of
        // the last run returns early unless force is true.
        val signature = base.map { it.guid }.hashCode()
        val now = SystemClock.elapsedRealtime()
        if (!force &&
            lastWarmupSignature == signature &&
            now - lastWarmupAtMs < 5 * 60_000L
        ) {
            return
        }

        diagnostics = MainActivity.PingDiagnostics("background_warmup")
        val (candidates, measured) = measureAutoSelectionCandidates(
            base = base,
            keepFastestOnly = true,
            diagnostics = diagnostics,
        )
        measured.forEach { (guid, delay) ->
            MmkvManager.encodeServerTestDelayMillis(guid, delay)
        }
        lastWarmupSignature = candidates.map { it.guid }.hashCode()
        lastWarmupAtMs = SystemClock.elapsedRealtime()
        withContext(Dispatchers.Main) {
            backgroundWarmupApply(reason, measured)
        }
    } catch (e: CancellationException) {
        // Cancellation ends the warmup quietly
    } catch (e: Exception) {
        Log.w("com.example.vpn", "BACKGROUND_WARMUP skipped; type=${e.javaClass.simpleName}")
    } finally {
        // Diagnostics are logged only if measurement began, and the job field is cleared on every
        // exit, early returns included.
        diagnostics?.log()
        backgroundWarmupJob = null
    }
}
