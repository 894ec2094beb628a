package com.belvetec.ang.ui

import com.belvetec.ang.R

internal fun MainActivity.forceRefreshConnectingHint() {
    // Changes the hint only while connecting; otherwise this does nothing.
    if (isVpnConnecting) {
        setConnectingHint(getString(R.string.startup_configs))
    }
}
