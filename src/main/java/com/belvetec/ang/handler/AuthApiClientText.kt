/*
 * Returns a backend resource as raw text from a GET that always carries the bearer token, with no
 * JSON parsing.
 */
package com.belvetec.ang.handler

import okhttp3.Request

internal suspend fun AuthApiClient.fetchText(path: String, token: String): String {
        val url = AuthStore.getBackendUrl() + "/" + path
        val builder = Request.Builder().url(url).get()
        enrichDeviceHeaders(builder)
        builder.header("Authorization", "Bearer $token")
        return ApiReadFallback
            .executeCancellable(client(), builder.build())
            .use { r ->
                val s = r.body?.string() ?: ""
                // Unlike the JSON fetchers, the error message holds only the status code and drops
                // the body.
                if (!r.isSuccessful) throw IllegalStateException("HTTP ${r.code}")
                s
            }
    }
