/*
 * Stores a server's ping delay, clears its pending mark, then redraws selector and selection.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.handler.MmkvManager

fun MainActivity.finishConfigSelectorPing(guid: String, delayMs: Long) {
    MmkvManager.encodeServerTestDelayMillis(guid, delayMs)
    configSelectorPingingIds.remove(guid)
    refreshConfigSelectorSheet()
    renderSelectedServer()
}
