/*
 * Fetches the signed-in account's profile with a GET to the backend, adding device headers and an
 * optional bearer token, then parses the JSON reply into MeResponse, all on the IO dispatcher.
 */
package com.belvetec.ang.handler

import com.belvetec.ang.dto.MeResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

internal suspend fun meGet(
    path: String,
    client: AuthApiClient,
    token: String?
): MeResponse = withContext(Dispatchers.IO) {
    val requestUrl = "${AuthStore.backendUrl}/$path"
    val request = Request.Builder()
        .url(requestUrl)
        .get()
    client.enrichDeviceHeaders(request)
    // A null, empty or whitespace-only token sends the request without any Authorization header.
    if (!token.isNullOrBlank()) {
        request.header("Authorization", "Bearer $token")
    }
    ApiReadFallback.executeCancellable(client.client(), request.build()).use { response ->
        val body = response.body?.string().orEmpty()
        if (!response.isSuccessful) {
            throw IllegalStateException("HTTP ${response.code}: $body")
        }
        client.gson.fromJson(body, MeResponse::class.java)
    }
}
