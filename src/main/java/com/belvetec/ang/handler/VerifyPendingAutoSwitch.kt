/*
 * Thirty seconds after a switch, marks the guid candidate bad if the service is not running.
 */
package com.belvetec.ang.handler

import kotlinx.coroutines.delay

private suspend fun verifyPendingAutoSwitch(guid: String) {
    delay(30_000L)
    if (!V2RayServiceManager.isRunning()) {
        AutoSwitchRuntime.markAutoCandidateBad(guid)
    }
    // Clears the pending target only if it still equals guid, so a different stored target is
    // kept.
    if (MmkvManager.decodeSettingsString("pref_oblako_auto_pending_target") == guid) {
        MmkvManager.encodeSettings("pref_oblako_auto_pending_target", "")
    }
}
