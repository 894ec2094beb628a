/*
 * Body naming a session code and a wait timeout in seconds.
 */
package com.belvetec.ang.dto

import com.google.gson.annotations.SerializedName

data class TgWaitRequest(
    @SerializedName("session_code") val sessionCode: String,
    @SerializedName("timeout_sec") val timeoutSec: Int,
)
