package com.belvetec.ang.ui

import kotlinx.coroutines.delay

/**
 * Waits until the VPN is no longer running, polling every 100 ms.
 */
internal suspend fun MainActivity.awaitVpnFullyStopped(): Boolean {
    while (vpnIsRunning()) {
        delay(100L)
    }
    // Reached only once the VPN has stopped, so this always returns true.
    return true
}
