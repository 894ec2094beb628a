/*
 * Reply that starts a session: a bot link, the session code to poll with, and the seconds until it
 * expires.
 */
package com.belvetec.ang.dto

import com.google.gson.annotations.SerializedName

data class TgStartResponse(
    @SerializedName("bot_link") val botLink: String,
    @SerializedName("session_code") val sessionCode: String,
    @SerializedName("expires_in_sec") val expiresInSec: Int,
)
