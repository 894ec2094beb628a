/*
 * Holds only the two version counters, each defaulting to zero, under the same keys that
 * MeResponse uses.
 */
package com.belvetec.ang.dto

import com.google.gson.annotations.SerializedName

data class SyncStateResponse(
    @SerializedName("profile_version") val profileVersion: Int = 0,
    @SerializedName("config_version") val configVersion: Int = 0,
)
