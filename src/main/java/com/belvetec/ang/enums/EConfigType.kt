package com.belvetec.ang.enums

/**
 * Share-link kinds the importer reads; protocolScheme is the link prefix.
 */
enum class EConfigType(val protocolScheme: String) {
    VMESS("vmess://"),
    VLESS("vless://"),
    TROJAN("trojan://"),
    SHADOWSOCKS("ss://");
}
