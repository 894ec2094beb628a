/*
 * Calls the app's backend over HTTP for sign-in, password reset, subscriptions, configs, billing,
 * devices and account deletion. Each request uses the base URL from AuthStore, carries device
 * identification headers and, when a token is given, a Bearer Authorization header. POSTs send the
 * payload as JSON through a blocking OkHttp call on the IO dispatcher. JSON GETs run through
 * ApiReadFallback, while the raw subscription text is read with a plain call. Any non-2xx status
 * becomes an exception whose message holds the code and the response body.
 */
package com.belvetec.ang.handler

import com.google.gson.Gson
import com.belvetec.ang.AngApplication
import com.belvetec.ang.dto.AccountSubscriptionSelection
import com.belvetec.ang.dto.AccountSubscriptions
import com.belvetec.ang.dto.BackendConfigResponse
import com.belvetec.ang.dto.BillingCreatePaymentRequest
import com.belvetec.ang.dto.BillingCreatePaymentResponse
import com.belvetec.ang.dto.ConfigStateResponse
import com.belvetec.ang.dto.GoogleAuthRequest
import com.belvetec.ang.dto.HwidDevicesResponse
import com.belvetec.ang.dto.LoginStartRequest
import com.belvetec.ang.dto.LoginVerifyRequest
import com.belvetec.ang.dto.MeResponse
import com.belvetec.ang.dto.PasswordLoginRequest
import com.belvetec.ang.dto.PasswordResetCheckRequest
import com.belvetec.ang.dto.PasswordResetConfirmRequest
import com.belvetec.ang.dto.PasswordResetStartRequest
import com.belvetec.ang.dto.SyncStateResponse
import com.belvetec.ang.dto.TgPollRequest
import com.belvetec.ang.dto.TgPollResponse
import com.belvetec.ang.dto.TgStartResponse
import com.belvetec.ang.dto.TgWaitRequest
import com.belvetec.ang.dto.TokenResponse
import com.belvetec.ang.util.Utils

import java.net.Proxy
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The injected gson both serializes request payloads and parses responses, so a custom instance
 * changes both directions.
 */
class AuthApiClient(
    internal val gson: Gson = Gson()
) {
    /**
     * Only the JSON bodies built in post use this type.
     */
    internal val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Hands out the one companion client, so every instance shares its proxy setting, timeouts and
     * connection pool.
     */
    internal fun client(): OkHttpClient {
        return sharedClient
    }

    /**
     * header() replaces any earlier value of the same name, so calling this twice on one builder
     * does not duplicate headers; the HWID is computed from the application context each time.
     */
    internal fun enrichDeviceHeaders(requestBuilder: Request.Builder) {
        val ctx = AngApplication.application
        requestBuilder
            .header("X-Auth-Device-Id", AuthDeviceIdentity.getOrCreateDeviceId())
            .header("X-Auth-Device-Platform", AuthDeviceIdentity.devicePlatform())
            .header("X-Auth-Device-Model", AuthDeviceIdentity.deviceModel())
            .header("X-Auth-Device-Os", AuthDeviceIdentity.deviceOsVersion())
            .header("X-Auth-Device-User-Agent", AuthDeviceIdentity.deviceUserAgent())
            .header("X-Auth-Device-Hwid", Utils.getStableHwid(ctx))
    }

    /**
     * Builds and sends one JSON POST and parses the reply as T; reified T lets T::class.java be
     * read at runtime. A leading slash in path is trimmed, so "/auth/start" and "auth/start" both
     * give "<backend>/auth/start".
     */
    private suspend inline fun <reified T> post(
        path: String,
        payload: Any?,
        token: String? = null,
        httpClient: OkHttpClient = client()
    ): T {
        // execute() blocks the thread, so the whole call is moved off the caller's dispatcher.
        return withContext(Dispatchers.IO) {
            // A null payload is sent as an empty JSON object "{}", the same body
            // startTelegramLogin sends with emptyMap.
            val requestBody = gson.toJson(payload ?: emptyMap<String, Any>())
                .toRequestBody(jsonMediaType)
            // The base URL is read on every request, so a backend change in AuthStore applies from
            // the next call.
            val request = Request.Builder()
                .url("${AuthStore.getBackendUrl()}/${path.trimStart('/')}")
                .post(requestBody)
                .header("Content-Type", "application/json")
                .apply {
                    enrichDeviceHeaders(this)
                    // Null, empty or whitespace-only tokens send no Authorization header at all.
                    if (!token.isNullOrBlank()) {
                        header("Authorization", "Bearer $token")
                    }
                }
                .build()

            // use closes the response even when error() throws below.
            httpClient.newCall(request).execute().use { response ->
                val text = response.body?.string() ?: "{}"
                if (!response.isSuccessful) {
                    // error() throws IllegalStateException, e.g. "HTTP 401: {...}", so callers get
                    // the server's body in the message.
                    error("HTTP ${response.code}: $text")
                }
                gson.fromJson(text, T::class.java)
            }
        }
    }

    // Reads are executed through ApiReadFallback so they can be cancelled.
    private suspend inline fun <reified T> get(path: String, token: String? = null): T {
        return withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url("${AuthStore.getBackendUrl()}/${path.trimStart('/')}")
                .get()
                .apply {
                    enrichDeviceHeaders(this)
                    if (!token.isNullOrBlank()) {
                        header("Authorization", "Bearer $token")
                    }
                }
                .build()

            // Unlike post and getText, this path goes through ApiReadFallback instead of
            // newCall().execute().
            ApiReadFallback.executeCancellable(client(), request).use { response ->
                val text = response.body?.string() ?: ""
                if (!response.isSuccessful) {
                    error("HTTP ${response.code}: $text")
                }
                gson.fromJson(text, T::class.java)
            }
        }
    }

    /**
     * Returns the body verbatim with no JSON parsing, for endpoints whose reply is plain text.
     */
    private suspend fun getText(path: String, token: String?): String {
        return withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url("${AuthStore.getBackendUrl()}/${path.trimStart('/')}")
                .get()
                .apply {
                    enrichDeviceHeaders(this)
                    if (!token.isNullOrBlank()) {
                        header("Authorization", "Bearer $token")
                    }
                }
                .build()

            client().newCall(request).execute().use { response ->
                val text = response.body?.string() ?: ""
                if (!response.isSuccessful) {
                    error("HTTP ${response.code}: $text")
                }
                text
            }
        }
    }

    suspend fun startEmailLogin(email: String, password: String? = null) {
        // Whitespace-only or empty passwords become null, e.g. "  " gives null; Gson leaves null
        // fields out of the JSON by default.
        val pass = password?.trim()?.takeIf { it.isNotEmpty() }
        post<Unit>(
            path = "auth/start",
            payload = LoginStartRequest(
                email = email,
                password = pass
            )
        )
    }

    /**
     * Unlike startEmailLogin, the password is passed through untrimmed.
     */
    suspend fun verifyEmailCode(email: String, code: String, password: String? = null): TokenResponse {
        return post(
            path = "auth/verify",
            payload = LoginVerifyRequest(
                email = email,
                code = code,
                password = password
            )
        )
    }

    suspend fun loginWithPassword(email: String, password: String): TokenResponse {
        return post(
            path = "auth/password/login",
            payload = PasswordLoginRequest(
                email = email,
                password = password
            )
        )
    }

    suspend fun selectAccountSubscription(token: String, id: String): AccountSubscriptionSelection {
        // Rejects any id with characters outside letters, digits and hyphens (e.g. "a/b" or "x?y")
        // with IllegalArgumentException before a request is made, so the id cannot add path
        // segments or a query; an empty id also fails because of +.
        require(id.matches(Regex("[a-zA-Z0-9-]+")))
        return post(
            path = "subscriptions/$id/select",
            payload = null,
            token = token
        )
    }

    /**
     * Surrounding whitespace is trimmed from the ID token before sending.
     */
    suspend fun loginWithGoogle(idToken: String): TokenResponse {
        return post(
            path = "auth/google",
            payload = GoogleAuthRequest(idToken = idToken.trim())
        )
    }

    suspend fun passwordResetStart(email: String) {
        post<Unit>(
            path = "auth/password/reset/start",
            payload = PasswordResetStartRequest(email = email)
        )
    }

    suspend fun passwordResetCheck(email: String, code: String) {
        post<Unit>(
            path = "auth/password/reset/check",
            payload = PasswordResetCheckRequest(email = email, code = code)
        )
    }

    suspend fun passwordResetConfirm(email: String, code: String, newPassword: String): TokenResponse {
        return post(
            path = "auth/password/reset/confirm",
            payload = PasswordResetConfirmRequest(
                email = email,
                code = code,
                newPassword = newPassword
            )
        )
    }

    suspend fun startTelegramLogin(): TgStartResponse {
        // No fields are sent; the body is "{}".
        return post(
            path = "auth/tg/start",
            payload = emptyMap<String, Any>()
        )
    }

    suspend fun pollTelegramLogin(sessionCode: String): TgPollResponse {
        return post(
            path = "auth/tg/poll",
            payload = TgPollRequest(sessionCode = sessionCode)
        )
    }

    /**
     * timeoutSec goes to the server as timeout_sec. The server may hold the call that long, so the
     * shared client's read and call timeouts are extended by timeoutSec for this call.
     */
    suspend fun waitTelegramLogin(sessionCode: String, timeoutSec: Int = 30): TgPollResponse {
        // With the default 30 s the derived client gets a 42 s read timeout and a 50 s call
        // timeout; newBuilder keeps the shared proxy, connect and write settings.
        return post(
            path = "auth/tg/wait",
            payload = TgWaitRequest(sessionCode = sessionCode, timeoutSec = timeoutSec),
            httpClient = client().newBuilder()
                .readTimeout(12L + timeoutSec, TimeUnit.SECONDS)
                .callTimeout(20L + timeoutSec, TimeUnit.SECONDS)
                .build()
        )
    }

    suspend fun syncState(token: String, force: Boolean = false): SyncStateResponse {
        // force only adds the query flag; the endpoint is otherwise the same.
        val path = if (force) {
            "sync/state?force=true"
        } else {
            "sync/state"
        }
        return get(path = path, token = token)
    }

    suspend fun configState(token: String, selectedName: String? = null): ConfigStateResponse {
        val path = if (selectedName.isNullOrBlank()) {
            "config/state"
        } else {
            // URLEncoder uses form encoding, so "My Server" is sent as "My+Server".
            val encoded = URLEncoder.encode(selectedName, "UTF-8")
            "config/state?selectedName=$encoded"
        }
        return get(path = path, token = token)
    }

    suspend fun getRawSubscription(token: String): String {
        return getText(path = "vpn/subscription/raw", token = token)
    }

    /**
     * amountValue is passed as a string and currency and productType have defaults, so a plain
     * subscription payment needs only token, amount and description; null days or trafficBytes are
     * left out of the JSON by Gson's default settings.
     */
    suspend fun createBillingPayment(
        token: String,
        amountValue: String,
        days: Int? = null,
        description: String,
        currency: String = "RUB",
        productType: String = "subscription",
        trafficBytes: Long? = null
    ): BillingCreatePaymentResponse {
        return post(
            path = "billing/create-payment",
            payload = BillingCreatePaymentRequest(
                amountValue = amountValue,
                days = days,
                currency = currency,
                description = description,
                productType = productType,
                trafficBytes = trafficBytes
            ),
            token = token
        )
    }

    suspend fun getSingboxConfig(token: String): BackendConfigResponse {
        return get(path = "vpn/config/singbox", token = token)
    }

    suspend fun getHwidDevices(token: String): HwidDevicesResponse {
        return get(path = "user/devices", token = token)
    }

    suspend fun deleteHwidDevice(token: String, hwid: String) {
        // The device to remove is named in the JSON body, not in the path.
        post<Unit>(
            path = "user/devices/delete",
            payload = DeleteUserDeviceBackendRequest(hwid = hwid),
            token = token
        )
    }

    suspend fun deleteAccount(token: String) {
        // The fixed string "DELETE" is the request's only constructor argument; only the token
        // varies between calls.
        post<Unit>(
            path = "account/delete",
            payload = DeleteAccountBackendRequest("DELETE"),
            token = token
        )
    }

    suspend fun accountSubscriptions(token: String): AccountSubscriptions {
        return get(path = "subscriptions", token = token)
    }

    suspend fun me(token: String): MeResponse {
        return get(path = "me", token = token)
    }

    /**
     * Being in the companion, this client is built once per process and reused by every
     * AuthApiClient.
     */
    companion object {
        /**
         * NO_PROXY sends these calls straight to the backend, ignoring any system or app proxy.
         * callTimeout caps a whole call at 20 s, which connect (8 s) plus read (12 s) alone already
         * reach, before any retry or write time.
         */
        private val sharedClient: OkHttpClient = OkHttpClient.Builder()
            .proxy(Proxy.NO_PROXY)
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(12, TimeUnit.SECONDS)
            .writeTimeout(12, TimeUnit.SECONDS)
            .callTimeout(20, TimeUnit.SECONDS)
            .build()
    }
}
