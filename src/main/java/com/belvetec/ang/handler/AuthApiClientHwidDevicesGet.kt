/*
 * Fetches the hardware-ID device list with a GET to the backend and parses the JSON body into
 * HwidDevicesResponse; a non-2xx status throws IllegalStateException with the code and body.
 */
package com.belvetec.ang.handler

import com.belvetec.ang.dto.HwidDevicesResponse
import okhttp3.Request

internal suspend fun AuthApiClient.fetchHwidDevices(path: String, token: String?): HwidDevicesResponse {
        val url = AuthStore.getBackendUrl() + "/" + path
        val builder = Request.Builder().url(url).get()
        enrichDeviceHeaders(builder)
        // A null or blank token sends no Authorization header.
        if (!token.isNullOrBlank()) builder.header("Authorization", "Bearer $token")
        return ApiReadFallback
            .executeCancellable(client(), builder.build())
            .use { r ->
                val s = r.body?.string() ?: ""
                if (!r.isSuccessful) throw IllegalStateException("HTTP ${r.code}: $s")
                gson.fromJson(s, HwidDevicesResponse::class.java)
            }
    }
