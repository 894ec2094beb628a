/*
 * Carries an email and an optional password as a JSON request body.
 */
package com.belvetec.ang.dto

import com.google.gson.annotations.SerializedName

data class LoginStartRequest(
    @SerializedName("email") val email: String,
    @SerializedName("password") val password: String? = null,
)
