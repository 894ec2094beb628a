/*
 * Carries an email, a code and an optional password as JSON, the code being the only field beyond
 * the login start body.
 */
package com.belvetec.ang.dto

import com.google.gson.annotations.SerializedName

data class LoginVerifyRequest(
    @SerializedName("email") val email: String,
    @SerializedName("code") val code: String,
    @SerializedName("password") val password: String? = null,
)
