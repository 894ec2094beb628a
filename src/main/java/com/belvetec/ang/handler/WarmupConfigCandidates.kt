/*
 * Warms up all servers concurrently, one async child per server, and returns results in input
 * order; an empty list gives an empty result.
 */
package com.belvetec.ang.handler

import android.content.Context

import com.belvetec.ang.dto.ServersCache

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

private suspend fun warmupConfigCandidates(
    servers: List<ServersCache>,
    context: Context,
    diagnostics: AutoSwitchRuntime.PingDiagnostics?,
): List<Pair<String, Long>> = coroutineScope {
    // If any warmup throws, coroutineScope cancels the other children and rethrows.
    servers.map { server ->
        async {
            warmupConfigCandidateWithDiagnostics(context, server, diagnostics)
        }
    }.awaitAll()
}
