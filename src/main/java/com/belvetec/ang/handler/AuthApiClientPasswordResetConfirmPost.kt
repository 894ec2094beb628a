/*
 * Confirms a password reset by posting a JSON payload and parsing the successful reply into a
 * TokenResponse. It builds the request, adds headers, executes it and parses the reply, running on
 * the IO dispatcher.
 */
package com.belvetec.ang.handler

import com.belvetec.ang.dto.TokenResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun passwordResetConfirmPost(
    path: String,
    payload: Any?,
    client: AuthApiClient,
    token: String?
): TokenResponse = withContext(Dispatchers.IO) {
    val requestUrl = "${AuthStore.backendUrl}/$path"
    val json = payload?.let { client.gson.toJson(it) } ?: "{}"
    val request = Request.Builder()
        .url(requestUrl)
        .post(json.toRequestBody(client.jsonMediaType))
        .header("Content-Type", "application/json")
    // The bearer header is set after the device headers, and OkHttp's header() replaces any
    // earlier value with that name.
    client.enrichDeviceHeaders(request)
    if (!token.isNullOrBlank()) {
        request.header("Authorization", "Bearer $token")
    }
    ApiReadFallback.executeCancellable(client.client(), request.build()).use { response ->
        val body = response.body?.string().orEmpty()
        if (!response.isSuccessful) {
            throw IllegalStateException("HTTP ${response.code}: $body")
        }
        client.gson.fromJson(body, TokenResponse::class.java)
    }
}
