/*
 * Handles a failed manual config refresh.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.R

internal fun MainActivity.forceRefreshFailed(e: Exception) {
    if (isUnauthorized(e)) {
        handleUnauthorizedSession("manual_config_refresh", e)
        // Returning here means an unauthorized error never shows the generic refresh-failed toast.
        return
    }
    toast(R.string.dashboard_configs_update_failed)
}
