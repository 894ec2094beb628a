/*
 * Gson-mapped account subscription whose usable check decides from its status and expiry text
 * whether it can be used at a given moment.
 */
package com.belvetec.ang.dto

import com.google.gson.annotations.SerializedName
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset

data class AccountSubscription(
    val id: String,
    val name: String?,
    val status: String?,
    val plan: String?,
    @SerializedName("active_until") val activeUntil: String?,
    @SerializedName("is_primary") val isPrimary: Boolean = false,
    @SerializedName("subscription_url") val subscriptionUrl: String? = null
) {
    fun usable(now: Instant = Instant.now()): Boolean {
        // Case is ignored, so "active" passes; a null status fails.
        if (!status.equals("ACTIVE", ignoreCase = true)) return false
        if (activeUntil.isNullOrBlank()) return true

        // Tries an ISO instant, then a local date-time, then a plain date read as UTC midnight, so
        // "2030-01-01" becomes 2030-01-01T00:00Z; unparseable text counts as unusable.
        val parsedInstant = runCatching { Instant.parse(activeUntil) }.getOrNull()
            ?: runCatching { LocalDateTime.parse(activeUntil).toInstant(ZoneOffset.UTC) }.getOrNull()
            ?: runCatching { LocalDate.parse(activeUntil).atStartOfDay().toInstant(ZoneOffset.UTC) }.getOrNull()
            ?: return false

        return parsedInstant.isAfter(now)
    }
}
