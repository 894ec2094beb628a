/*
 * Maps one user entry, where uuid and id are required. Its JSON keys are camelCase, such as
 * telegramId, unlike the snake_case telegram_id key in MeResponse.
 */
package com.belvetec.ang.dto

import com.google.gson.annotations.SerializedName

data class PanelUserItem(
    @SerializedName("uuid") val uuid: String,
    @SerializedName("id") val id: Long,
    @SerializedName("username") val username: String? = null,
    @SerializedName("email") val email: String? = null,
    @SerializedName("telegramId") val telegramId: Long? = null,
    @SerializedName("description") val description: String? = null,
)
