/*
 * Measures one server candidate, adds its result to the optional diagnostics, and then reports
 * progress through a counter that concurrent callers share.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.dto.ServersCache
import java.util.concurrent.atomic.AtomicInteger

internal suspend fun MainActivity.measureWarmupCandidate(
    server: ServersCache,
    diagnostics: MainActivity.PingDiagnostics?,
    onProgressChanged: (suspend (completed: Int, total: Int, label: String) -> Unit)?,
    completed: AtomicInteger,
    total: Int,
    label: String
): Pair<String, Long> {
    val result = measureConfigCandidate(server)
    diagnostics?.record(result.second)
    // incrementAndGet gives each concurrent caller its own completed count. With a total of 4, the
    // four reports carry 1 to 4, in any order.
    onProgressChanged?.invoke(completed.incrementAndGet(), total, label)
    return result
}
