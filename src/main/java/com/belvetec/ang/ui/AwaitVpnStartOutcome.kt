/*
 * Waits for the VPN tunnel probe's result and treats a timeout as a failed start.
 */
package com.belvetec.ang.ui

import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun MainActivity.awaitVpnStartOutcome(): Boolean {
    val timeoutMs =
        if (isAutoModeEnabled()) 120000L else 25000L
    return withTimeoutOrNull(timeoutMs) {
        probeVpnTunnelOutcome()
    } ?: false
}
