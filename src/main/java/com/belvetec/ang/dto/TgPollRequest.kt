/*
 * Body sending a session code under the key session_code.
 */
package com.belvetec.ang.dto

import com.google.gson.annotations.SerializedName

data class TgPollRequest(
    @SerializedName("session_code") val sessionCode: String,
)
