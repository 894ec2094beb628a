package com.belvetec.ang.handler

import java.net.URI

object UpdatePolicy {
    /** Accepts a release only if its download URL, version, checksum and size all look sane. */
    fun valid(release: AppRelease) = runCatching {
        // A malformed URL throws here, and runCatching turns that into false.
        val uri = URI(release.url)
        // Regex.matches needs the whole string to fit, so "1.2.3-beta" fails; port -1 means no
        // port was given.
        release.code > 0 &&
            Regex("[0-9]+\\.[0-9]+\\.[0-9]+").matches(release.version) &&
            uri.scheme == "https" &&
            uri.host == "updates.example" &&
            uri.port == -1 &&
            uri.rawUserInfo == null &&
            uri.rawQuery == null &&
            uri.rawFragment == null &&
            Regex("/downloads/Example-VPN-Android-[0-9.]+\\.apk").matches(uri.rawPath) &&
            Regex("[a-f0-9]{64}").matches(release.sha256) &&
            release.bytes in 1..200_000_000
    }.getOrDefault(false)
}
