/*
 * Wraps a devices array of HwidDevice records, empty by default.
 */
package com.belvetec.ang.dto

import com.google.gson.annotations.SerializedName

data class HwidDevicesResponse(
    @SerializedName("devices") val devices: List<HwidDevice> = emptyList(),
)
