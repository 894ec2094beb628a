/*
 * Response carrying a non-null access token under access_token.
 */
package com.belvetec.ang.dto

import com.google.gson.annotations.SerializedName

data class TokenResponse(
    @SerializedName("access_token") val accessToken: String,
)
