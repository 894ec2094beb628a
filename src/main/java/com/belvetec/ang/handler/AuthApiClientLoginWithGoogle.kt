/*
 * Posts a Google login request as JSON to the backend path and parses the reply into a
 * TokenResponse. The body is read before the status check, so a failure reports both the HTTP code
 * and the server's text.
 */
package com.belvetec.ang.handler

import com.belvetec.ang.dto.TokenResponse
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun AuthApiClient.postGoogleLogin(path: String, payload: Any? = null, token: String? = null): TokenResponse {
        val url = AuthStore.getBackendUrl() + "/" + path
        // A null payload is sent as an empty JSON object, "{}".
        val json = payload?.let { gson.toJson(it) } ?: "{}"
        val builder = Request.Builder().url(url)
            .post(json.toRequestBody(jsonMediaType))
            .header("Content-Type", "application/json")
        enrichDeviceHeaders(builder)
        if (!token.isNullOrBlank()) builder.header("Authorization", "Bearer $token")
        return ApiReadFallback
            .executeCancellable(client(), builder.build())
            .use { r ->
                val s = r.body?.string() ?: ""
                if (!r.isSuccessful) throw IllegalStateException("HTTP ${r.code}: $s")
                gson.fromJson(s, TokenResponse::class.java)
            }
    }
