/*
 * Maps account JSON with snake_case keys onto Kotlin fields. Only plan and activeUntil are both
 * non-null and without defaults, and the two version counters default to zero when the constructor
 * is called without them.
 */
package com.belvetec.ang.dto

import com.google.gson.annotations.SerializedName

data class MeResponse(
    @SerializedName("email") val email: String?,
    @SerializedName("plan") val plan: String,
    @SerializedName("active_until") val activeUntil: String,
    @SerializedName("subscription_url") val subscriptionUrl: String? = null,
    @SerializedName("remnawave_user_id") val remnawaveUserId: String? = null,
    @SerializedName("profile_version") val profileVersion: Int = 0,
    @SerializedName("config_version") val configVersion: Int = 0,
    @SerializedName("telegram_id") val telegramId: Long? = null,
)
