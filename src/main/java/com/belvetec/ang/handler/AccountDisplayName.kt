/*
 * Picks an account label: a positive Telegram ID for the telegram flow, otherwise a sanitized
 * email handle or the fallback.
 */
package com.belvetec.ang.handler

import java.util.Locale

object AccountDisplayName {
    fun resolve(
        email: String?,
        telegramId: Long?,
        flow: String?,
        fallback: String
    ): String {
        if (flow == "telegram") {
            val id = telegramId?.takeIf { it > 0L }
            return if (id != null) "Telegram ID: $id" else "Telegram"
        }

        // Example: " Jo.Doe+x@mail" yields "@jo.doex"; a null email, or one with no kept
        // characters, returns fallback.
        val localPart = email
            .orEmpty()
            .substringBefore("@")
            .trim()
            .lowercase(Locale.ROOT)
            .replace(Regex("[^a-z0-9_.]"), "")

        return if (localPart.isNotBlank()) "@$localPart" else fallback
    }
}
