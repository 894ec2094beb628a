/*
 * Measures one server's delay, optionally capped by a per-item timeout, and maps timeouts and
 * errors to -1 for that guid while rethrowing cancellation. Every outcome then goes to
 * diagnostics, onResult and the shared progress counter, in that order.
 */
package com.belvetec.ang.ui

import android.util.Log
import com.belvetec.ang.dto.ServersCache
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun MainActivity.measureCandidateItem(
    itemTimeoutMs: Long?,
    server: ServersCache,
    diagnostics: MainActivity.PingDiagnostics?,
    onResult: (suspend (guid: String, delay: Long) -> Unit)?,
    onProgressChanged: (suspend (completed: Int, total: Int, label: String?) -> Unit)?,
    completed: AtomicInteger,
    total: Int,
    progressLabel: String?
): Pair<String, Long> {
    return try {
         if (itemTimeoutMs != null) {
             // A timeout yields null, which becomes (guid, -1).
             withTimeoutOrNull(itemTimeoutMs) {
                 measureCandidateResult(
                     server,
                 )
             }
                 ?: (server.guid to -1L)
         } else {
             measureConfigCandidate(
                 server,
             )
         }
     } catch (e: CancellationException) {
         throw e
     } catch (e: Exception) {
         Log.w(
             "com.example.vpn",
             "Manual ping failed; type=${e.javaClass.simpleName}",
         )
         server.guid to -1L
    }.also { (guid, delay) ->
         diagnostics?.record(delay)
         onResult?.invoke(guid, delay)
         // The counter only advances when progress is reported
         onProgressChanged?.invoke(completed.incrementAndGet(), total, progressLabel)
     }
}
