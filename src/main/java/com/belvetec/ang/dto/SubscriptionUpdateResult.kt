/*
 * Counts from updateConfigViaSubAll: profiles stored, subscriptions succeeded, failed and skipped.
 */
package com.belvetec.ang.dto

data class SubscriptionUpdateResult(
    val configCount: Int = 0,
    val successCount: Int = 0,
    val failureCount: Int = 0,
    val skipCount: Int = 0,
)
