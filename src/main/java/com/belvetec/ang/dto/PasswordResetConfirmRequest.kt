/*
 * Sends an email, a code and a new password, which is serialized under the new_password key.
 */
package com.belvetec.ang.dto

import com.google.gson.annotations.SerializedName

data class PasswordResetConfirmRequest(
    @SerializedName("email") val email: String,
    @SerializedName("code") val code: String,
    @SerializedName("new_password") val newPassword: String,
)
