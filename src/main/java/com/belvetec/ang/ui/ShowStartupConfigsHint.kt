/*
 * Shows the startup-configs hint only while a VPN connection is in progress.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.R

internal fun MainActivity.showStartupConfigsHint() {
    if (isVpnConnecting) {
        setConnectingHint(getString(R.string.startup_configs))
    }
}
