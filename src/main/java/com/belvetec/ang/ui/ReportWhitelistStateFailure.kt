/*
 * Routes a whitelist state failure to the unauthorized-session handler, tagged whitelist_state.
 */
package com.belvetec.ang.ui

fun MainActivity.reportWhitelistStateFailure(e: Exception) {
    handleUnauthorizedSession("whitelist_state", e)
}
