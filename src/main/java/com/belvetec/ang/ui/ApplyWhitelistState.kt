/*
 * Renders a config state only while its revision still matches the account revision.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.dto.ConfigStateResponse

fun MainActivity.applyWhitelistState(revision: Long, state: ConfigStateResponse) {
    if (revision != accountRevision) return
    // Only a whitelist-keyed state replaces the cache; any other key keeps the previous one.
    lastWhitelistState = state.takeIf { it.configKey == "whitelist" } ?: lastWhitelistState
    renderWhitelistStateCard(state)
    populateDashboardDrawers()
}
