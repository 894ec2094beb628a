/*
 * One device record mapped to snake_case JSON keys by Gson; only hwid has no default, and
 * DevicesCacheStore filters on it.
 */
package com.belvetec.ang.dto

import com.google.gson.annotations.SerializedName

data class HwidDevice(
    @SerializedName("hwid") val hwid: String,
    @SerializedName("platform") val platform: String? = null,
    @SerializedName("os_version") val osVersion: String? = null,
    @SerializedName("device_model") val deviceModel: String? = null,
    @SerializedName("created_at") val createdAt: String = "",
)
