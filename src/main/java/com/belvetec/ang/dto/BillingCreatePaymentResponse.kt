/*
 * Gson-mapped reply to payment creation: payment id, status text and an optional confirmation URL.
 */
package com.belvetec.ang.dto

import com.google.gson.annotations.SerializedName

data class BillingCreatePaymentResponse(
    @SerializedName("payment_id") val paymentId: String,
    @SerializedName("status") val status: String,
    @SerializedName("confirmation_url") val confirmationUrl: String? = null,
)
