/*
 * Waits up to timeoutMs for an account to stop being busy. If it is not ready, usable and
 * configured, it refreshes once. It then reports whether all four conditions hold.
 */
package com.belvetec.ang.handler

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

class AccountPreparation(
    private val timeoutMs: Long = 65_000L,
    private val pollMs: Long = 100L
) {
    suspend fun ensureReady(
        busy: () -> Boolean,
        ready: () -> Boolean,
        usable: () -> Boolean,
        hasConfigs: () -> Boolean,
        refresh: suspend () -> Unit
    ): Boolean {
        return try {
            withTimeoutOrNull(timeoutMs) {
                while (busy()) delay(pollMs)

                if (!ready() || !usable() || !hasConfigs()) {
                    refresh()
                }

                return@withTimeoutOrNull ready() && !busy() && usable() && hasConfigs()
            } ?: false
        } catch (e: CancellationException) {
            // Rethrown so that cancellation by the caller propagates; an expired timeout gives
            // null, which becomes false.
            throw e
        } catch (e: Exception) {
            false
        }
    }
}
