/*
 * Body naming the hwid of the device to delete.
 */
package com.belvetec.ang.handler

import com.google.gson.annotations.SerializedName

data class DeleteUserDeviceBackendRequest(
    @SerializedName("hwid") val hwid: String,
)
