/*
 * Request body carrying a Google ID token under id_token.
 */
package com.belvetec.ang.dto

import com.google.gson.annotations.SerializedName

data class GoogleAuthRequest(
    @SerializedName("id_token") val idToken: String,
)
