package com.belvetec.ang.dto

import com.google.gson.annotations.SerializedName

/**
 * State of the selected config. For configKey "whitelist" the traffic figures are bytes;
 * limitBytes 0 means no whitelist traffic bought.
 */
data class ConfigStateResponse(
    @SerializedName("config_key") val configKey: String?,
    @SerializedName("used_bytes") val usedBytes: Long = 0,
    @SerializedName("limit_bytes") val limitBytes: Long = 0,
)
