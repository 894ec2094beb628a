package com.belvetec.ang.dto

import com.belvetec.ang.enums.EConfigType

/**
 * One server profile, as a share link gives it. password holds the user id for vmess and vless.
 */
data class ProfileItem(
    val configType: EConfigType,
    var subscriptionId: String = "",
    var remarks: String = "",
    var server: String? = null,
    var serverPort: String? = null,
    var password: String? = null,
    var method: String? = null,
    var flow: String? = null,
    var network: String? = null,
    var security: String? = null,
    var sni: String? = null,
    var host: String? = null,
    var path: String? = null,
    var fingerPrint: String? = null,
    var publicKey: String? = null,
    var shortId: String? = null,
)
