/*
 * Switches to the main thread to hand one guid's measured delay to measuredPingUpdate.
 */
package com.belvetec.ang.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.pingConfigSelectorMeasured(
    guid: String,
    measuredDelayMs: Long,
) {
    withContext(Dispatchers.Main) {
        measuredPingUpdate(guid, measuredDelayMs)
    }
}
