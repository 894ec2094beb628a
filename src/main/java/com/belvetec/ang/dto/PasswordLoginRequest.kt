/*
 * Email and password body for a password login request.
 */
package com.belvetec.ang.dto

import com.google.gson.annotations.SerializedName

data class PasswordLoginRequest(
    @SerializedName("email") val email: String,
    @SerializedName("password") val password: String,
)
