/*
 * Measures all candidate servers at the same time and returns their results in input order. Each
 * server runs in its own async child inside coroutineScope. The children share one AtomicInteger,
 * so the progress count rises across all of them. The scope returns only after every child
 * finishes, and a failing child cancels the others.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.dto.ServersCache
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun MainActivity.warmupConfigCandidates(
    servers: List<ServersCache>,
    diagnostics: MainActivity.PingDiagnostics?,
    onProgressChanged: (suspend (completed: Int, total: Int, label: String) -> Unit)?,
    label: String
): List<Pair<String, Long>> = coroutineScope {
    // Starting at zero means the last progress report equals total.
    val completed = AtomicInteger(0)
    val total = servers.size
    // An empty list starts no jobs, returns an empty list and makes no progress calls.
    servers.map { server ->
        async {
            measureWarmupCandidate(
                server,
                diagnostics,
                onProgressChanged,
                completed,
                total,
                label,
            )
        }
    }.awaitAll()
}
