package com.belvetec.ang.ui

import kotlinx.coroutines.delay

suspend fun MainActivity.waitForVpnStop(): Boolean {
    // Polls every 100 ms with no timeout, so it can only return true.
    while (vpnIsRunning()) {
        delay(100)
    }
    return true
}
