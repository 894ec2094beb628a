/*
 * Stops the V2Ray service only if the VPN currently reports running.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.handler.V2RayServiceManager

internal fun MainActivity.stopVpnIfRunning() {
    if (vpnIsRunning()) {
        V2RayServiceManager.stopVService(this)
    }
}
