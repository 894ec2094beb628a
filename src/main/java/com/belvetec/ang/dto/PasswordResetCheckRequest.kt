/*
 * Pairs an email with a code as JSON, with no password field.
 */
package com.belvetec.ang.dto

import com.google.gson.annotations.SerializedName

data class PasswordResetCheckRequest(
    @SerializedName("email") val email: String,
    @SerializedName("code") val code: String,
)
