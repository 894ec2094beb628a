/*
 * Runs three connection steps in order under one timeout, stopping at the first that returns
 * false, and maps the result, an exception or the timeout to an outcome.
 */
package com.belvetec.ang.handler

import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

class VpnStartupCoordinator(private val timeoutMs: Long = 180_000L) {
    enum class Outcome { CONNECTED, ACCOUNT_UNAVAILABLE, START_REJECTED, FAILED, TIMED_OUT }

    suspend fun connect(
        prepareAccount: suspend () -> Boolean,
        requestStart: suspend () -> Boolean,
        awaitStarted: suspend () -> Boolean,
    ): Outcome = try {
        withTimeoutOrNull(timeoutMs) {
            when {
                !prepareAccount() -> Outcome.ACCOUNT_UNAVAILABLE
                !requestStart() -> Outcome.START_REJECTED
                awaitStarted() -> Outcome.CONNECTED
                else -> Outcome.FAILED
            }
        } ?: Outcome.TIMED_OUT
    } catch (e: CancellationException) {
        // Rethrown so that cancelling the caller still stops it; the timeout itself returns null
        // above and never reaches here.
        throw e
    } catch (e: Exception) {
        Outcome.FAILED
    }
}
