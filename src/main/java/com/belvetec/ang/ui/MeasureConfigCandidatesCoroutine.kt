/*
 * Measures a list of server candidates in parallel inside the caller's scope and returns one
 * result per server. A single atomic counter, shared by all tasks, drives progress: each finished
 * measurement bumps it and reports "done of total" along with a localized label. Because awaitAll
 * keeps input order, the returned list lines up with servers, not with finish order. An empty list
 * gives an empty result and no progress calls.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.R
import com.belvetec.ang.dto.ServersCache
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal class MeasureConfigCandidatesCoroutine(
    private val servers: List<ServersCache>,
    private val itemTimeoutMs: Long?,
    private val activity: MainActivity,
    private val diagnostics: MainActivity.PingDiagnostics,
    private val onResult: suspend (String, Long) -> Unit,
    private val onProgressChanged: suspend (Int, Int, String?) -> Unit,
    private val label: String,
) : suspend (CoroutineScope) -> List<Pair<String, Long>> {
    override suspend fun invoke(scope: CoroutineScope): List<Pair<String, Long>> {
        // Atomic because the async tasks may finish on different threads; with 3 servers, the
        // finishes report 1/3, 2/3 and 3/3 in whatever order they complete.
        val done = AtomicInteger(0)
        val total = servers.size
        // Every server is measured concurrently; the results are collected once all have finished.
        return servers.map { server ->
            scope.async {
                // Progress is passed as null here and reported below instead, so each item reports
                // exactly once, after its result.
                activity.measureCandidateItem(
                    itemTimeoutMs = itemTimeoutMs,
                    server = server,
                    diagnostics = diagnostics,
                    onResult = onResult,
                    onProgressChanged = null, completed = done, total = total, progressLabel = label,
                ).also {
                    // The also block returns the measured value unchanged, so this progress step
                    // does not alter the returned list.
                    val doneCount = done.incrementAndGet()
                    onProgressChanged(
                        doneCount,
                        total,
                        activity.getString(
                            R.string.dashboard_checking_progress,
                            label,
                            doneCount,
                            total,
                        ),
                    )
                }
            }
        }.awaitAll()
    }
}
