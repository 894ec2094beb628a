/*
 * Body holding only the email, to start a password reset.
 */
package com.belvetec.ang.dto

import com.google.gson.annotations.SerializedName

data class PasswordResetStartRequest(
    @SerializedName("email") val email: String,
)
