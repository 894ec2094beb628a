/*
 * Accepts a config state and returns at once unless its key is whitelist.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.dto.ConfigStateResponse

fun MainActivity.refreshSubscriptionStatusFromConfigState(state: ConfigStateResponse) {
    if (state.configKey != "whitelist") return
}
