/*
 * Gson-mapped request to create a payment: the amount travels as a string, currency defaults to
 * RUB, product type defaults to subscription, and days and traffic bytes may be null.
 */
package com.belvetec.ang.dto

import com.google.gson.annotations.SerializedName

data class BillingCreatePaymentRequest(
    @SerializedName("amount_value") val amountValue: String,
    @SerializedName("days") val days: Int? = null,
    @SerializedName("currency") val currency: String = "RUB",
    @SerializedName("description") val description: String,
    @SerializedName("product_type") val productType: String = "subscription",
    @SerializedName("traffic_bytes") val trafficBytes: Long? = null,
)
