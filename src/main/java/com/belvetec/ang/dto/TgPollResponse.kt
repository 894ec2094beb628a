package com.belvetec.ang.dto

import com.google.gson.annotations.SerializedName

/**
 * status is "pending", "ok" (accessToken set) or "expired".
 */
data class TgPollResponse(
    @SerializedName("status") val status: String,
    @SerializedName("access_token") val accessToken: String? = null,
)
