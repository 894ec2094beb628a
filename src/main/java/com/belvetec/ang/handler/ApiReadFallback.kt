/*
 * Sends an API request and, for a narrow set of requests, retries it once against a mirror host
 * with "/api" added in front of the path. Both entry points decide eligibility the same way and
 * run the original call first. They fall back only on a 502, 503 or 504, or on an I/O failure that
 * is not a TLS error. executeCancellable does this inside a coroutine with a timeout, while
 * execute blocks and also buffers successful bodies.
 */
package com.belvetec.ang.handler

import java.io.IOException
import javax.net.ssl.SSLException
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeout
import okhttp3.Call
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

object ApiReadFallback {
    suspend fun executeCancellable(factory: Call.Factory, request: Request, timeoutMs: Long = 30_000L): Response = withTimeout(timeoutMs) {
        // Only GET, or POST to the login path, over https to the one primary host on port 443 may
        // fall back; every other request is returned or rethrown unchanged.
        val eligible = (request.method == "GET" ||
                (request.method == "POST" && request.url.encodedPath == "/auth/password/login")) &&
                request.url.scheme == "https" &&
                request.url.host == "api.primary.example" &&
                request.url.port == 443
        val call = factory.newCall(request)
        try {
            val response = CancellableHttp.read(call)
            if (!eligible || response.code !in setOf(502, 503, 504)) {
                return@withTimeout response
            }
            response.close()
        } catch (error: IOException) {
            // Checks cancellation first, so a cancelled or timed-out coroutine ends with its
            // cancellation instead of retrying on the mirror.
            ensureActive()
            if (!eligible || error is SSLException) throw error
        }
        ensureActive()
        // Scheme, port and query are kept; for example, path /v1/items becomes /api/v1/items on
        // the mirror host.
        val fallbackUrl = request.url.newBuilder().host("mirror.example").encodedPath("/api" + request.url.encodedPath).build()
        CancellableHttp.read(factory.newCall(request.newBuilder().url(fallbackUrl).build()))
    }

    fun execute(factory: Call.Factory, request: Request): Response {
        val eligible = (request.method == "GET" ||
                (request.method == "POST" && request.url.encodedPath == "/auth/password/login")) &&
                request.url.scheme == "https" &&
                request.url.host == "api.primary.example" &&
                request.url.port == 443
        val call = factory.newCall(request)
        try {
            val response = call.execute()
            if (!eligible) return response
            if (response.isSuccessful) {
                // Read the body up front so a failed read still falls back to the mirror
                return response.use {
                    val type = it.body.contentType()
                    val bytes = it.body.bytes()
                    it.newBuilder().body(bytes.toResponseBody(type)).build()
                }
            }
            if (response.code !in setOf(502, 503, 504)) return response
            response.close()
        } catch (error: IOException) {
            // A cancelled call is not retried, which matches the ensureActive check in the
            // coroutine version.
            if (!eligible || error is SSLException || call.isCanceled()) throw error
        }
        val fallbackUrl = request.url.newBuilder()
            .host("mirror.example")
            .encodedPath("/api" + request.url.encodedPath)
            .build()
        return factory.newCall(request.newBuilder().url(fallbackUrl).build()).execute()
    }
}
