/*
 * Picks the first usable primary subscription, else the first usable one, else null, all checked
 * at one moment.
 */
package com.belvetec.ang.dto

import java.time.Instant

object AccountSubscriptionChoice {
    fun preferred(
        items: List<AccountSubscription>,
        now: Instant = Instant.now()
    ): AccountSubscription? {
        return items.firstOrNull { it.isPrimary && it.usable(now) }
            ?: items.firstOrNull { it.usable(now) }
    }
}
