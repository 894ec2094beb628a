/*
 * Builds a JSON POST under the stored backend URL, adds device headers and an optional bearer
 * token, and parses a successful reply into a TgPollResponse.
 */
package com.belvetec.ang.handler

import com.belvetec.ang.dto.TgPollResponse
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun AuthApiClient.postWaitTelegramLogin(
    path: String,
    payload: Any?,
    token: String?,
): TgPollResponse {
    val base = AuthStore.backendUrl
    val url = "$base/${path.trimStart('/')}"
    // A null payload is sent as an empty JSON object.
    val json = payload?.let { gson.toJson(it) } ?: "{}"
    val reqBuilder = Request.Builder()
        .url(url)
        .post(json.toRequestBody(jsonMediaType))
        .header("Content-Type", "application/json")
    enrichDeviceHeaders(reqBuilder)
    // A null or blank token sends no Authorization header at all.
    if (!token.isNullOrBlank()) {
        reqBuilder.header("Authorization", "Bearer $token")
    }
    val request = reqBuilder.build()

        ApiReadFallback.executeCancellable(client(), request).use { response ->
        val body = response.body?.string().orEmpty()
        // Any non-2xx status ends the call with an exception that carries the status code and the
        // body.
        if (!response.isSuccessful) {
            throw IllegalStateException("HTTP ${response.code}: $body")
        }
        return gson.fromJson(body, TgPollResponse::class.java)
    }
}
