/*
 * Measures one server through AutoSwitchRuntime, records the delay in diagnostics when diagnostics
 * is non-null, and returns the pair unchanged.
 */
package com.belvetec.ang.handler

import android.content.Context

import com.belvetec.ang.dto.ServersCache

internal suspend fun warmupConfigCandidateWithDiagnostics(
    context: Context,
    server: ServersCache,
    diagnostics: AutoSwitchRuntime.PingDiagnostics?,
): Pair<String, Long> {
    return AutoSwitchRuntime.measureConfigCandidate(context, server).also { (_, delay) ->
        diagnostics?.record(delay)
    }
}
