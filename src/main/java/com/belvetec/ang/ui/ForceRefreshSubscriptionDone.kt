/*
 * After a manual subscription refresh, redraws the dashboard and starts warmup only when configs
 * were imported.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.R

internal fun MainActivity.forceRefreshSubscriptionDone(imported: Int) {
    if (imported > 0) {
        mainViewModel.subscriptionIdChanged("auth_backend")
        renderSelectedServer()
        populateDashboardDrawers()
        refreshConfigSelectorSheet()
        // The second argument is passed as true for this manual refresh.
        scheduleBackgroundWarmup("manual_refresh", true)
        toast(R.string.dashboard_configs_updated)
    } else {
        // With zero imports, the no-updates text is set as test state and no toast is shown.
        setTestState(getString(R.string.dashboard_configs_no_updates))
    }
}
