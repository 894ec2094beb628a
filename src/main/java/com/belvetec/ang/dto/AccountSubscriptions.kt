/*
 * Holds a list of account subscriptions, empty when built without items.
 */
package com.belvetec.ang.dto

data class AccountSubscriptions(
    val items: List<AccountSubscription> = emptyList()
)
