/*
 * Marks the manual refresh as finished and updates the selector actions for that state.
 */
package com.belvetec.ang.ui

internal fun MainActivity.forceRefreshEnd() {
    configSelectorRefreshInProgress = false
    updateConfigSelectorActionState()
}
