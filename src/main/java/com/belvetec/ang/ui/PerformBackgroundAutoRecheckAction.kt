/*
 * Switches the selected server from current to target, then restarts the tunnel. The selection is
 * stored first so the redraws and the restart all see the new guid. The status text names both
 * servers and the target's delay.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.R
import com.belvetec.ang.dto.ServersCache
import com.belvetec.ang.handler.MmkvManager
import kotlinx.coroutines.CoroutineScope

internal class PerformBackgroundAutoRecheckAction(
    private val target: ServersCache,
    private val activity: MainActivity,
    private val current: ServersCache,
    private val confirmation: MainActivity.AutoSwitchConfirmation,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        MmkvManager.setSelectServer(target.guid)
        activity.renderSelectedServer()
        activity.refreshConfigSelectorSheet()
        activity.setTestState(
            activity.getString(
                R.string.dashboard_auto_switching,
                activity.normalizeServerDisplayName(current.profile.remarks),
                activity.normalizeServerDisplayName(target.profile.remarks),
                activity.getString(R.string.dashboard_ping_ms, confirmation.targetDelay.coerceAtLeast(0L)),
            ),
        )
        activity.restartV2Ray()
    }
}
