/*
 * One stored subscription; updateConfigViaSubAll reads enabled, url and userAgent, and sets
 * lastUpdated.
 */
package com.belvetec.ang.dto

data class SubscriptionItem(
    var remarks: String = "",
    var url: String = "",
    var enabled: Boolean = true,
    var allowInsecureUrl: Boolean = false,
    var userAgent: String? = null,
    var lastUpdated: Long = 0L,
)
