/*
 * Forwards one server to measureConfigCandidate and returns its guid and delay.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.dto.ServersCache

internal suspend fun MainActivity.measureCandidateResult (server: ServersCache): Pair<String, Long> = measureConfigCandidate(server)
