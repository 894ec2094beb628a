/*
 * Holds exactly one AccountSubscription, which cannot be null.
 */
package com.belvetec.ang.dto

data class AccountSubscriptionSelection(
    val subscription: AccountSubscription
)
