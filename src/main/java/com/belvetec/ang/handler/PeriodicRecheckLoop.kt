/*
 * Repeatedly waits, then runs a background recheck, until the given scope is no longer active.
 */
package com.belvetec.ang.handler

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

private suspend fun periodicRecheckLoop(scope: CoroutineScope) {
    while (scope.isActive) {
        // The interval is read again on each pass, so a changed value applies to the next wait.
        delay(AutoSwitchRuntime.currentRecheckIntervalMs)
        AutoSwitchRuntime.performBackgroundAutoRecheck()
    }
}
