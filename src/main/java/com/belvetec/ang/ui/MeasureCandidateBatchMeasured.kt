/*
 * Measures one server candidate and returns only its delay, dropping the guid.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.dto.ServersCache

internal suspend fun MainActivity.measureCandidateDelay (server: ServersCache): Long = measureConfigCandidate(server).second
