/*
 * Gson-mapped backend reply with a JSON config object; the Kotlin constructor defaults its
 * lifetime to 300 seconds.
 */
package com.belvetec.ang.dto

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

data class BackendConfigResponse(
    @SerializedName("config") val config: JsonObject,
    @SerializedName("expires_in_sec") val expiresInSec: Int = 300
)
