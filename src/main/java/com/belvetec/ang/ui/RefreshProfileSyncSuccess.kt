/*
 * Updates the dashboard after a profile sync. Subscription days, drawers and the whitelist card
 * are always refreshed. Config reloading, logging and background warmup happen only when at least
 * one config was imported.
 */
package com.belvetec.ang.ui

import android.util.Log
import kotlinx.coroutines.CoroutineScope

internal class RefreshProfileSyncSuccess(
    private val importedConfigs: Int,
    private val activity: MainActivity,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Zero imports skip the reload, so the selected server view is only redrawn when configs
        // changed.
        if (importedConfigs > 0) {
            activity.mainViewModel.subscriptionIdChanged("auth_backend")
            activity.renderSelectedServer()
            Log.i("com.example.vpn", "PROFILE_SYNC config import refreshed configs=${importedConfigs}")
        }
        activity.updateSubscriptionDaysLeft()
        activity.populateDashboardDrawers()
        activity.refreshWhitelistStateCard()
        // Warmup is scheduled last, after the dashboard has been refreshed.
        if (importedConfigs > 0) {
            activity.scheduleBackgroundWarmup("profile_sync", true)
        }
    }
}
