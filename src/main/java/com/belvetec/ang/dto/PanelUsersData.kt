/*
 * Holds a total count together with the list of user entries.
 */
package com.belvetec.ang.dto

import com.google.gson.annotations.SerializedName

data class PanelUsersData(
    @SerializedName("total") val total: Int,
    @SerializedName("users") val users: List<PanelUserItem>,
)
