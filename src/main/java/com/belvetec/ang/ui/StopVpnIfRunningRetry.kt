package com.belvetec.ang.ui

import com.belvetec.ang.handler.V2RayServiceManager

/**
 * Same check as stopVpnIfRunning; does nothing when the VPN isn't running.
 */
internal fun MainActivity.stopVpnIfRunningForRetry() {
    if (vpnIsRunning()) {
        V2RayServiceManager.stopVService(this)
    }
}
