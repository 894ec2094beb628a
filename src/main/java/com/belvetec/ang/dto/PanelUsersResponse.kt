/*
 * Wraps the users data under the single JSON key "response".
 */
package com.belvetec.ang.dto

import com.google.gson.annotations.SerializedName

data class PanelUsersResponse(
    @SerializedName("response") val response: PanelUsersData,
)
