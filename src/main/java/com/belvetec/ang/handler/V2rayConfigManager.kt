/*
 * Turns a profile stored under a guid into the proxy core's JSON config string. Both public entry
 * points go through buildConfig: it loads the profile, builds the proxy outbound with its protocol
 * settings and then its stream settings (transport plus TLS or REALITY), and adds fixed direct and
 * block outbounds. The service variant adds a loopback socks inbound; the ping variant has no
 * inbound. When a required field is missing or invalid, a nested builder returns null, and the
 * caller gets ConfigResult(false) with empty content.
 */
package com.belvetec.ang.handler

import android.content.Context
import android.util.Log
import com.belvetec.ang.AppConfig
import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.enums.EConfigType
import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * Builds the core's JSON config for a stored profile: outbounds[0] is the proxy, then direct and block.
 */
object V2rayConfigManager {
    /**
     * Public so that V2RayVpnService can pass the same port to tun2socks; the inbound and the
     * tunnel must agree on it.
     */
    const val SOCKS_PORT = 10808
    private const val SOCKS_LISTEN = "127.0.0.1"

    /**
     * When status is false, content stays the empty default, so callers check status before
     * reading content.
     */
    data class ConfigResult(val status: Boolean, val content: String = "")

    /**
     * The service's config: a socks inbound on 127.0.0.1:10808 that tun2socks feeds.
     */
    fun getV2rayConfig(context: Context, guid: String): ConfigResult {
        /**
         * Sniffing with http and tls destOverride lets the core read the domain from the traffic,
         * since tun2socks hands it only IP destinations.
         */
        val inbound = JsonObject().apply {
            addProperty("tag", "socks")
            addProperty("listen", SOCKS_LISTEN)
            addProperty("port", SOCKS_PORT)
            addProperty("protocol", "socks")
            add("settings", JsonObject().apply {
                // No credentials are needed on the loopback listener. udp true lets tun2socks
                // relay UDP through this inbound as well as TCP.
                addProperty("auth", "noauth")
                addProperty("udp", true)
            })
            add("sniffing", JsonObject().apply {
                addProperty("enabled", true)
                add("destOverride", JsonArray().apply { add("http"); add("tls") })
            })
        }
        return buildConfig(guid, JsonArray().apply { add(inbound) })
    }

    /**
     * The ping config: the same outbounds and no inbound.
     */
    fun getV2rayConfig4Speedtest(context: Context, guid: String): ConfigResult =
        buildConfig(guid, JsonArray())

    private fun buildConfig(guid: String, inbounds: JsonArray): ConfigResult {
        // An unknown guid fails quietly here, with no log line.
        val profile = MmkvManager.decodeServerConfig(guid) ?: return ConfigResult(false)
        val proxy = buildProxyOutbound(profile) ?: run {
            // Only the type is logged, never the address or credentials.
            Log.w(AppConfig.TAG, "Config can't be built; type=${profile.configType}")
            return ConfigResult(false)
        }
        val config = JsonObject().apply {
            add("log", JsonObject().apply { addProperty("loglevel", "warning") })
            add("inbounds", inbounds)
            add("outbounds", JsonArray().apply {
                add(proxy)
                add(JsonObject().apply { addProperty("tag", "direct"); addProperty("protocol", "freedom") })
                add(JsonObject().apply { addProperty("tag", "block"); addProperty("protocol", "blackhole") })
            })
        }
        // The config is serialized in compact form. The VPN service feeds this string to
        // startLoop.
        return ConfigResult(true, config.toString())
    }

    /**
     * password is the user id for vmess and vless; method is vmess's cipher, vless's encryption and
     * shadowsocks' method.
     */
    private fun buildProxyOutbound(profile: ProfileItem): JsonObject? {
        // A null server becomes "" and fails the check below. Surrounding spaces are removed
        // before use.
        val address = profile.server?.trim().orEmpty()
        // Parsed after trimming: " 443 " gives 443, while "abc" gives null. A value such as 70000
        // parses but fails the range check.
        val port = profile.serverPort?.trim()?.toIntOrNull()
        val password = profile.password.orEmpty()
        // Any failure here returns null, which buildConfig turns into ConfigResult(false).
        if (address.isEmpty() || port == null || port !in 1..65535 || password.isEmpty()) {
            return null
        }
        // The same address/port object is placed differently per protocol. vmess and vless nest it
        // under vnext with a users array; trojan and shadowsocks put the password on it and list
        // it under servers.
        val server = JsonObject().apply {
            addProperty("address", address)
            addProperty("port", port)
        }
        val settings = JsonObject()
        // The when has no else, so it must cover every EConfigType value; a new value needs its
        // own branch here.
        val protocol = when (profile.configType) {
            EConfigType.VMESS -> {
                server.add("users", JsonArray().apply {
                    add(JsonObject().apply {
                        addProperty("id", password)
                        // alterId is fixed at 0. A blank method falls back to "auto".
                        addProperty("alterId", 0)
                        addProperty("security", profile.method.nonBlank() ?: "auto")
                    })
                })
                settings.add("vnext", JsonArray().apply { add(server) })
                "vmess"
            }
            EConfigType.VLESS -> {
                server.add("users", JsonArray().apply {
                    add(JsonObject().apply {
                        addProperty("id", password)
                        // A blank method means "none". flow is written only when the profile sets
                        // it.
                        addProperty("encryption", profile.method.nonBlank() ?: "none")
                        profile.flow.nonBlank()?.let { addProperty("flow", it) }
                    })
                })
                settings.add("vnext", JsonArray().apply { add(server) })
                "vless"
            }
            EConfigType.TROJAN -> {
                server.addProperty("password", password)
                settings.add("servers", JsonArray().apply { add(server) })
                "trojan"
            }
            EConfigType.SHADOWSOCKS -> {
                // A shadowsocks profile without a method aborts the whole outbound: this return
                // leaves buildProxyOutbound with null.
                server.addProperty("method", profile.method.nonBlank() ?: return null)
                server.addProperty("password", password)
                settings.add("servers", JsonArray().apply { add(server) })
                "shadowsocks"
            }
        }
        return JsonObject().apply {
            addProperty("tag", "proxy")
            addProperty("protocol", protocol)
            add("settings", settings)
            // This return also leaves buildProxyOutbound, so failed stream settings (REALITY
            // without a public key) discard the outbound.
            add("streamSettings", buildStreamSettings(profile) ?: return null)
        }
    }

    private fun buildStreamSettings(profile: ProfileItem): JsonObject? {
        // Blank network and security default to tcp and none.
        val network = profile.network.nonBlank() ?: "tcp"
        val security = profile.security.nonBlank() ?: "none"
        val host = profile.host.nonBlank()
        val path = profile.path.nonBlank()
        val stream = JsonObject().apply {
            addProperty("network", network)
            addProperty("security", security)
        }
        // Networks not named below, tcp included, get only the network field and no transport
        // block.
        when (network) {
            "ws" -> stream.add("wsSettings", JsonObject().apply {
                path?.let { addProperty("path", it) }
                host?.let { add("headers", JsonObject().apply { addProperty("Host", it) }) }
            })
            "httpupgrade", "xhttp", "splithttp" -> stream.add("${network}Settings", JsonObject().apply {
                path?.let { addProperty("path", it) }
                host?.let { addProperty("host", it) }
            })
            "grpc" -> stream.add("grpcSettings", JsonObject().apply {
                // gRPC reuses the path as serviceName and ignores host.
                path?.let { addProperty("serviceName", it) }
            })
            "h2", "http" -> stream.add("httpSettings", JsonObject().apply {
                path?.let { addProperty("path", it) }
                // Here host is written as a one-element array, unlike the ws header and the plain
                // host string above.
                host?.let { add("host", JsonArray().apply { add(it) }) }
            })
        }
        // sni wins over host. If both are blank, serverName is null.
        val serverName = profile.sni.nonBlank() ?: host
        when (security) {
            "tls" -> stream.add("tlsSettings", JsonObject().apply {
                serverName?.let { addProperty("serverName", it) }
                profile.fingerPrint.nonBlank()?.let { addProperty("fingerprint", it) }
            })
            "reality" -> stream.add("realitySettings", JsonObject().apply {
                // The last fallback is the trimmed server address, which buildProxyOutbound has
                // already checked is non-empty.
                addProperty("serverName", serverName ?: profile.server?.trim())
                addProperty("fingerprint", profile.fingerPrint.nonBlank() ?: "chrome")
                // The public key is required; this return exits buildStreamSettings with null.
                addProperty("publicKey", profile.publicKey.nonBlank() ?: return null)
                profile.shortId.nonBlank()?.let { addProperty("shortId", it) }
            })
        }
        return stream
    }

    /**
     * Returns the trimmed text, or null when nothing is left: " a " gives "a", and "  " gives
     * null.
     */
    private fun String?.nonBlank(): String? = this?.trim()?.takeIf { it.isNotEmpty() }
}
