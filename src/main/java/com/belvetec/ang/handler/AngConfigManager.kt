/*
 * Turns share links and subscription text into ProfileItem records stored through MmkvManager, and
 * turns stored profiles back into links. Text goes through decodeLines, which accepts plain or
 * base64 text. parseShareLink then picks parseVmess, parseShadowsocks or parseStandard by the
 * scheme prefix, and the last two share splitLink for the user@host:port?query#fragment layout.
 * importBatchConfig and replaceSubscriptionConfigsSafely write the parsed profiles, then call
 * selectFirstIfNone so the selection points at a stored profile. updateConfigViaSubAll fetches
 * each subscription and passes the payload to the replacement path, and toUri writes links in the
 * formats the parsers read.
 */
package com.belvetec.ang.handler

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.util.Base64
import android.util.Log
import com.belvetec.ang.AngApplication
import com.belvetec.ang.AppConfig
import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.dto.SubscriptionItem
import com.belvetec.ang.dto.SubscriptionUpdateResult
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.util.HttpUtil
import com.belvetec.ang.util.JsonUtil
import com.google.gson.JsonObject
import java.util.concurrent.CancellationException

/**
 * Share links and subscription text to profiles and back.
 */
object AngConfigManager {

    /**
     * Pieces of a link after its scheme, as splitLink returns them: the user info still
     * percent-encoded, the host without brackets, port text that parses to 1..65535, the decoded
     * query pairs and the decoded fragment.
     */
    private class LinkParts(
        val userInfo: String,
        val host: String,
        val port: String,
        val query: Map<String, String>,
        val fragment: String,
    )

    /**
     * Each line of text (plain, or base64 of the lines) that is a share link becomes a profile of
     * subId, each http(s) URL a subscription. Returns (profiles added, subscriptions added).
     */
    fun importBatchConfig(text: String?, subId: String, append: Boolean): Pair<Int, Int> {
        /**
         * Both filters below run over the same lines; a share-link line starts with its own
         * scheme, never http, so no line counts twice.
         */
        val lines = decodeLines(text)
        val profiles = lines.mapNotNull { parseShareLink(it) }
        val subUrls = lines.filter { isHttpUrl(it) }
        /**
         * Without append, the old profiles of subId are dropped only when new ones replace them,
         * so text holding only URLs or nothing valid leaves them in place.
         */
        if (!append && profiles.isNotEmpty()) {
            MmkvManager.removeServerViaSubid(subId)
        }
        val guids = profiles.map { profile ->
            profile.subscriptionId = subId
            // An empty guid makes encodeServerConfig create a fresh one, so imported profiles are
            // added beside existing ones, even equal ones, and never overwrite them.
            MmkvManager.encodeServerConfig("", profile)
        }
        selectFirstIfNone(guids)
        /**
         * Each URL becomes a new enabled subscription with a fresh id, named after its host.
         */
        subUrls.forEach { url ->
            MmkvManager.encodeSubscription("", SubscriptionItem(remarks = Uri.parse(url).host.orEmpty(), url = url, enabled = true))
        }
        return profiles.size to subUrls.size
    }

    /**
     * Replaces subId's profiles only when the payload gives at least one valid profile; returns
     * how many were stored (0 leaves everything as it was).
     */
    fun replaceSubscriptionConfigsSafely(payload: String, subId: String): Int {
        val profiles = decodeLines(payload).mapNotNull { parseShareLink(it) }
        if (profiles.isEmpty()) return 0
        // An unchanged profile keeps its guid, so the selection and what is stored by guid stay with it.
        val previous = MmkvManager.decodeServerList(subId).associateByTo(HashMap()) { MmkvManager.decodeServerConfig(it) }
        // Keyed by guid and read now, because the removal below deletes the stored delays too.
        val delays = previous.values.associateWith { MmkvManager.decodeServerTestDelayMillis(it) }
        // Clearing the list first lets encodeServerConfig append the guids again in payload order.
        MmkvManager.removeServerViaSubid(subId)
        val guids = profiles.map { profile ->
            profile.subscriptionId = subId
            // remove hands out each old guid only once, so a profile repeated in the payload gets
            // a new guid for its second copy.
            val guid = MmkvManager.encodeServerConfig(previous.remove(profile).orEmpty(), profile)
            // Restores the measured delay for a reused guid; for a new guid the lookup is null and
            // nothing is written.
            delays[guid]?.let { MmkvManager.encodeServerTestDelayMillis(guid, it) }
            guid
        }
        selectFirstIfNone(guids)
        return guids.size
    }

    /**
     * Fetches every enabled subscription with an http(s) URL and replaces its profiles; the
     * others are skipped.
     */
    suspend fun updateConfigViaSubAll(): SubscriptionUpdateResult {
        var configCount = 0
        var successCount = 0
        var failureCount = 0
        var skipCount = 0
        MmkvManager.decodeSubscriptions().forEach { (subId, item) ->
            if (!item.enabled || !isHttpUrl(item.url.trim())) {
                skipCount++
                return@forEach
            }
            try {
                val payload = HttpUtil.getSubscriptionCancellable(
                    url = item.url.trim(),
                    userAgentRaw = item.userAgent,
                    context = AngApplication.application,
                    forcedNetwork = null,
                )
                // A payload that yields no profiles counts as a failure, but the subscription's
                // old profiles stay as they were.
                val count = replaceSubscriptionConfigsSafely(payload, subId)
                if (count > 0) {
                    configCount += count
                    successCount++
                    item.lastUpdated = System.currentTimeMillis()
                    // lastUpdated is saved only after profiles were actually replaced.
                    MmkvManager.encodeSubscription(subId, item)
                } else {
                    failureCount++
                }
            } catch (cancel: CancellationException) {
                // Cancellation is rethrown so the generic catch below does not turn it into a
                // failure count and the loop stops.
                throw cancel
            } catch (e: Exception) {
                // Logs only the exception class name, not the URL or the message.
                Log.w(AppConfig.TAG, "SUB_UPDATE_FAILED type=${e.javaClass.simpleName}")
                failureCount++
            }
        }
        return SubscriptionUpdateResult(configCount, successCount, failureCount, skipCount)
    }

    /**
     * Puts the share links of the given profiles, one a line, on the clipboard; returns how many.
     */
    fun exportConfigsToClipboard(context: Context, serverList: List<String>): Int {
        // Guids without a stored profile are skipped, so the count can be lower than
        // serverList.size.
        val links = serverList.mapNotNull { guid -> MmkvManager.decodeServerConfig(guid)?.let { toUri(it) } }
        if (links.isEmpty()) return 0
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("", links.joinToString("\n")))
        return links.size
    }

    /**
     * Profiles equal in everything but remarks and subscription: the first is kept.
     */
    fun removeDuplicateServer(): Int {
        // Keys are copies with remarks and subscriptionId blanked, so equality compares only
        // connection fields. Example: two profiles with the same server, port and id but remarks A
        // and B count as one, and the second is removed.
        val seen = HashSet<ProfileItem>()
        var removed = 0
        // Walks guids in decodeAllServerList order, so the kept copy is the one in the earliest
        // subscription list.
        MmkvManager.decodeAllServerList().forEach { guid ->
            val profile = MmkvManager.decodeServerConfig(guid) ?: return@forEach
            if (!seen.add(profile.copy(remarks = "", subscriptionId = ""))) {
                MmkvManager.removeServer(guid)
                removed++
            }
        }
        return removed
    }

    /**
     * Removes the profiles whose stored test delay is negative.
     */
    fun removeInvalidServer(): Int {
        var removed = 0
        MmkvManager.decodeAllServerList().forEach { guid ->
            val delay = MmkvManager.decodeServerTestDelayMillis(guid) ?: return@forEach
            if (delay < 0L) {
                MmkvManager.removeServer(guid)
                removed++
            }
        }
        return removed
    }

    fun toUri(profile: ProfileItem): String {
        // An address with ':' is an IPv6 literal and is bracketed for the host:port form; the
        // VMess JSON below uses the raw address.
        val server = profile.server.orEmpty().let { if (it.contains(':')) "[$it]" else it }
        val port = profile.serverPort.orEmpty()
        val remarks = Uri.encode(profile.remarks)
        return when (profile.configType) {
            EConfigType.VMESS -> {
                // Fields ProfileItem does not hold get fixed values (version 2, alterId 0, header
                // type none), and network falls back to tcp.
                val json = JsonObject().apply {
                    addProperty("v", "2")
                    addProperty("ps", profile.remarks)
                    addProperty("add", profile.server.orEmpty())
                    addProperty("port", port)
                    addProperty("id", profile.password.orEmpty())
                    addProperty("aid", "0")
                    addProperty("net", profile.network ?: "tcp")
                    addProperty("type", "none")
                    addProperty("host", profile.host.orEmpty())
                    addProperty("path", profile.path.orEmpty())
                    addProperty("tls", profile.security.orEmpty())
                    addProperty("sni", profile.sni.orEmpty())
                    addProperty("fp", profile.fingerPrint.orEmpty())
                }
                EConfigType.VMESS.protocolScheme +
                    Base64.encodeToString(json.toString().toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
            }
            EConfigType.SHADOWSOCKS -> {
                // method:password is written as unpadded URL-safe base64; parseShadowsocks finds
                // no ':' in it and decodes it through decodeBase64.
                val userInfo = "${profile.method.orEmpty()}:${profile.password.orEmpty()}"
                EConfigType.SHADOWSOCKS.protocolScheme +
                    Base64.encodeToString(userInfo.toByteArray(Charsets.UTF_8), Base64.NO_WRAP or Base64.URL_SAFE or Base64.NO_PADDING) +
                    "@$server:$port#$remarks"
            }
            EConfigType.VLESS, EConfigType.TROJAN -> {
                // encryption=none is written for VLESS only; null or empty values are left out and
                // the rest percent-encoded, so a trojan profile with network tcp and security tls
                // gets type=tcp&security=tls.
                val params = listOf(
                    "encryption" to (if (profile.configType == EConfigType.VLESS) "none" else null),
                    "flow" to profile.flow,
                    "type" to profile.network,
                    "security" to profile.security,
                    "sni" to profile.sni,
                    "fp" to profile.fingerPrint,
                    "pbk" to profile.publicKey,
                    "sid" to profile.shortId,
                    "host" to profile.host,
                    "path" to profile.path,
                ).filter { !it.second.isNullOrEmpty() }
                    .joinToString("&") { (key, value) -> "$key=${Uri.encode(value)}" }
                "${profile.configType.protocolScheme}${Uri.encode(profile.password.orEmpty())}@$server:$port?$params#$remarks"
            }
        }
    }

    /**
     * A selection that still has a stored profile is kept; a missing one becomes an empty string,
     * which decodeServerConfig reads as absent, and the first new guid is selected.
     */
    private fun selectFirstIfNone(guids: List<String>) {
        if (guids.isEmpty()) return
        val selected = MmkvManager.getSelectServer().orEmpty()
        if (MmkvManager.decodeServerConfig(selected) == null) {
            MmkvManager.setSelectServer(guids.first())
        }
    }

    private fun isHttpUrl(line: String): Boolean =
        line.startsWith("http://", ignoreCase = true) || line.startsWith("https://", ignoreCase = true)

    /**
     * Non-empty trimmed lines of text; text without "://" is taken as base64 of the lines.
     */
    private fun decodeLines(text: String?): List<String> {
        val trimmed = text?.trim().orEmpty()
        if (trimmed.isEmpty()) return emptyList()
        // Any "://" marks plain links; other text is tried as base64, and text that fails to
        // decode is split as it stands.
        val source = if (trimmed.contains("://")) trimmed else decodeBase64(trimmed) ?: trimmed
        return source.lines().map { it.trim() }.filter { it.isNotEmpty() }
    }

    private fun decodeBase64(text: String): String? {
        // Normalises URL-safe or standard base64 with whitespace and any padding to standard
        // characters with the padding stripped.
        val normalized = text.filterNot { it.isWhitespace() }
            .replace('-', '+')
            .replace('_', '/')
            .trimEnd('=')
        if (normalized.isEmpty()) return null
        // Adds back the padding to a multiple of 4: length 10 gives (4 - 2) % 4 = 2 '=' and length
        // 8 gives 0.
        val padded = normalized + "=".repeat((4 - normalized.length % 4) % 4)
        return try {
            String(Base64.decode(padded, Base64.NO_WRAP), Charsets.UTF_8)
        } catch (e: IllegalArgumentException) {
            // Android's Base64.decode throws IllegalArgumentException on bad input, which reads as
            // null so callers can fall back.
            null
        }
    }

    private fun parseShareLink(line: String): ProfileItem? {
        // The prefix match ignores case, and the text after the prefix goes to the parser for that
        // type.
        val type = EConfigType.entries.firstOrNull { line.startsWith(it.protocolScheme, ignoreCase = true) }
            ?: return null
        val rest = line.substring(type.protocolScheme.length)
        return when (type) {
            EConfigType.VMESS -> parseVmess(rest)
            EConfigType.SHADOWSOCKS -> parseShadowsocks(rest)
            EConfigType.VLESS, EConfigType.TROJAN -> parseStandard(type, rest)
        }
    }

    private fun parseStandard(type: EConfigType, rest: String): ProfileItem? {
        val parts = splitLink(rest) ?: return null
        // The user id or password is percent-decoded and trimmed; an empty one rejects the link.
        val password = Uri.decode(parts.userInfo).trim()
        if (password.isEmpty()) return null
        val query = parts.query
        return ProfileItem(
            configType = type,
            remarks = parts.fragment,
            server = parts.host,
            serverPort = parts.port,
            password = password,
            flow = query["flow"].nonEmpty(),
            network = query["type"].nonEmpty() ?: "tcp",
            security = query["security"].nonEmpty() ?: (if (type == EConfigType.TROJAN) "tls" else null),
            sni = query["sni"].nonEmpty(),
            host = query["host"].nonEmpty(),
            path = query["path"].nonEmpty(),
            fingerPrint = query["fp"].nonEmpty(),
            publicKey = query["pbk"].nonEmpty(),
            shortId = query["sid"].nonEmpty(),
        )
    }

    // SIP002: the user info is base64 of "method:password", or "method:password" percent-encoded.
    private fun parseShadowsocks(rest: String): ProfileItem? {
        val parts = splitLink(rest) ?: return null
        val decodedInfo = Uri.decode(parts.userInfo)
        // A ':' after percent-decoding marks the plain form; otherwise the raw user info must
        // decode as base64 or the link is rejected.
        val userInfo = if (decodedInfo.contains(':')) decodedInfo else decodeBase64(parts.userInfo) ?: return null
        // With no ':' both substrings give the "" fallback, which the check below rejects; only
        // the method is trimmed, and the password keeps any further ':'.
        val method = userInfo.substringBefore(':', "").trim()
        val password = userInfo.substringAfter(':', "")
        if (method.isEmpty() || password.isEmpty()) return null
        return ProfileItem(
            configType = EConfigType.SHADOWSOCKS,
            remarks = parts.fragment,
            server = parts.host,
            serverPort = parts.port,
            password = password,
            method = method,
        )
    }

    private fun parseVmess(rest: String): ProfileItem? {
        // Anything after '#' is dropped before decoding, because the remarks come from ps inside
        // the JSON.
        val json = JsonUtil.parseString(decodeBase64(rest.substringBefore('#'))) ?: return null
        fun field(name: String): String? =
            json.get(name)?.takeIf { it.isJsonPrimitive }?.asString?.trim()?.takeIf { it.isNotEmpty() }
        val server = field("add") ?: return null
        // toIntOrNull gives null for non-numbers, which is outside 1..65535, so such a port
        // rejects the link.
        val port = field("port")?.takeIf { it.toIntOrNull() in 1..65535 } ?: return null
        val id = field("id") ?: return null
        return ProfileItem(
            configType = EConfigType.VMESS,
            remarks = field("ps").orEmpty(),
            server = server,
            serverPort = port,
            password = id,
            network = field("net") ?: "tcp",
            security = field("tls"),
            sni = field("sni"),
            host = field("host"),
            path = field("path"),
            fingerPrint = field("fp"),
        )
    }

    /**
     * userinfo@host:port[/][?query][#fragment]; null without user info, host or a valid port.
     */
    private fun splitLink(rest: String): LinkParts? {
        // The fragment is cut first and the query next, so a '?' or '@' inside the remarks does
        // not split the authority.
        val fragment = rest.substringAfter('#', "")
        val beforeFragment = rest.substringBefore('#')
        val queryText = beforeFragment.substringAfter('?', "")
        val authority = beforeFragment.substringBefore('?')
        val at = authority.lastIndexOf('@')
        // lastIndexOf lets '@' appear inside the user info; at <= 0 rejects both a missing '@' and
        // an empty user info.
        if (at <= 0) return null
        // A path after the port, as in host:443/, is dropped.
        val hostPort = authority.substring(at + 1).substringBefore('/')
        // The last ':' splits host from port: "[::1]:443" has its colon at 5, giving host "::1"
        // once brackets are removed and port "443"; colon <= 0 rejects a missing port or empty
        // host.
        val colon = hostPort.lastIndexOf(':')
        if (colon <= 0) return null
        val host = hostPort.substring(0, colon).removePrefix("[").removeSuffix("]").trim()
        val port = hostPort.substring(colon + 1).trim()
        if (host.isEmpty() || port.toIntOrNull() !in 1..65535) return null
        // Pairs are percent-decoded; a key without '=' gets an empty value, and a repeated key
        // keeps its last value.
        val query = queryText.split('&')
            .filter { it.isNotEmpty() }
            .associate { Uri.decode(it.substringBefore('=')) to Uri.decode(it.substringAfter('=', "")) }
        return LinkParts(authority.substring(0, at), host, port, query, Uri.decode(fragment).trim())
    }

    /**
     * Trimmed value, or null when missing or blank.
     */
    private fun String?.nonEmpty(): String? = this?.trim()?.takeIf { it.isNotEmpty() }
}
