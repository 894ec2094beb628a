/*
 * Downloads the sing-box configuration with a GET and maps the JSON reply to
 * BackendConfigResponse, throwing IllegalStateException with the code and body on failure.
 */
package com.belvetec.ang.handler

import com.belvetec.ang.dto.BackendConfigResponse
import okhttp3.Request

internal suspend fun AuthApiClient.fetchSingboxConfig(path: String, token: String?): BackendConfigResponse {
        val url = AuthStore.getBackendUrl() + "/" + path
        val builder = Request.Builder().url(url).get()
        enrichDeviceHeaders(builder)
        if (!token.isNullOrBlank()) builder.header("Authorization", "Bearer $token")
        return ApiReadFallback
            .executeCancellable(client(), builder.build())
            .use { r ->
                val s = r.body?.string() ?: ""
                if (!r.isSuccessful) throw IllegalStateException("HTTP ${r.code}: $s")
                gson.fromJson(s, BackendConfigResponse::class.java)
            }
    }
