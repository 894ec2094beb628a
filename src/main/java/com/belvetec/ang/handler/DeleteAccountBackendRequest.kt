package com.belvetec.ang.handler

import com.google.gson.annotations.SerializedName

/**
 * confirm must be "DELETE" for the backend to delete the account.
 */
data class DeleteAccountBackendRequest(
    @SerializedName("confirm") val confirm: String,
)
