/*
 * Suspends until the VPN stops, checking every 100 ms with no timeout, and always returns true.
 */
package com.belvetec.ang.ui

import kotlinx.coroutines.delay

internal suspend fun MainActivity.waitForVpnStop(): Boolean {
    while (vpnIsRunning()) {
        delay(100)
    }
    return true
}
