/*
 * Imports the signed-in account's subscription into one fixed subscription slot, replaces that
 * slot's server configs, and keeps the user's selected server where it can.
 * importAuthenticatedSubscription snapshots the auth token and user id, then runs performImport
 * under a single shared mutex and a 35-second timeout. performImport fetches the payload and
 * checks that the account is unchanged. It then replaces the configs, restores a selection through
 * restorePreferredSelection, and saves the subscription record. The token snapshot is compared
 * again after the lock is acquired and after the fetch, so any result fetched for an account that
 * has since changed is dropped.
 */
package com.belvetec.ang.handler

import android.content.Context
import android.util.Log
import com.belvetec.ang.AppConfig
import com.belvetec.ang.dto.SubscriptionItem
import com.belvetec.ang.util.HttpUtil
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

object AuthSubscriptionImporter {
    /**
     * Storage key for the subscription record, for the server list read in
     * restorePreferredSelection, and for the cached subscription setting.
     */
    const val AUTH_ANDROID_SUB_ID = "auth_backend"

    private const val AUTH_ANDROID_SUB_NAME = "Example account"
    private const val AUTH_UPDATE_TIMEOUT_MS = 35_000L

    fun isManagedSubscription(subscriptionId: String): Boolean =
        subscriptionId == AUTH_ANDROID_SUB_ID
    /**
     * Serializes imports so two calls never interleave the config replacement and the selection
     * restore.
     */
    private val importMutex = Mutex()

    /**
     * Returns the number of imported configs. It returns 0 for a blank URL, a token change while
     * waiting, an empty or invalid payload, a timeout or any other exception, while plain
     * cancellation is rethrown.
     */
    suspend fun importAuthenticatedSubscription(
        subscriptionUrl: String,
        context: Context? = null
    ): Int {
        val normalized = subscriptionUrl.trim()
        if (normalized.isBlank()) return 0
        // Taken before waiting on the lock: a call queued behind another returns 0 if the token
        // changed in the meantime.
        val accountToken = AuthStore.getAuthToken().orEmpty()
        val accountProfile = AuthStore.getRemnawaveUserId()
        return try {
            // The timeout counts the wait for the mutex as well as the fetch and the import.
            withTimeout(AUTH_UPDATE_TIMEOUT_MS) {
                importMutex.withLock {
                    currentCoroutineContext().ensureActive()
                    val currentToken = AuthStore.getAuthToken().orEmpty()
                    if (accountToken != currentToken) return@withLock 0
                    performImport(
                        normalized = normalized,
                        context = context,
                        accountToken = accountToken,
                        accountProfile = accountProfile
                    )
                }
            }
        } catch (timeout: TimeoutCancellationException) {
            Log.e(AppConfig.TAG, "AUTH_SUB_UPDATE_TIMEOUT")
            0
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (e: Exception) {
            Log.e(AppConfig.TAG, "AUTH_SUB_UPDATE_FAILED type=${e.javaClass.simpleName}")
            0
        }
    }

    private suspend fun performImport(
        normalized: String,
        context: Context?,
        accountToken: String,
        accountProfile: String?,
    ): Int {
        // Captured before the replacement, which may remove this guid, so
        // restorePreferredSelection can still match by guid or by name.
        val previousSelectedGuid = MmkvManager.getSelectServer().orEmpty()
        val previousSelectedRemarks =
            MmkvManager.decodeServerConfig(previousSelectedGuid)?.remarks?.trim().orEmpty()

        // Reusing the stored record keeps fields such as userAgent, while the fields below are
        // reset on every import.
        val subscription = MmkvManager.decodeSubscription(AUTH_ANDROID_SUB_ID)
            ?: SubscriptionItem(
                remarks = AUTH_ANDROID_SUB_NAME,
                url = normalized,
                enabled = true
            )
        subscription.remarks = AUTH_ANDROID_SUB_NAME
        subscription.url = normalized
        subscription.enabled = true
        subscription.allowInsecureUrl = false
        val fetchStartedAt = System.currentTimeMillis()
        Log.i(AppConfig.TAG, "AUTH_SUB_FETCH_START")
        val payload = try {
            withContext(Dispatchers.IO) {
                // Try the backend's raw subscription first, then fall back to the subscription URL.
                val token = AuthStore.getAuthToken().orEmpty()
                // A blank backend response or any non-cancellation error falls through to fetching
                // the subscription URL.
                if (token.isNotBlank()) {
                    try {
                        val viaBackend = AuthApiClient().getRawSubscription(token)
                        if (viaBackend.isNotBlank()) {
                            Log.i(AppConfig.TAG, "AUTH_SUB_FETCH_VIA_BACKEND_OK")
                            return@withContext viaBackend
                        }
                    } catch (cancel: CancellationException) {
                        throw cancel
                    } catch (e: Exception) {
                        Log.w(AppConfig.TAG, "AUTH_SUB_FETCH_VIA_BACKEND_FAIL type=${e.javaClass.simpleName}")
                    }
                }
                // Null when no context is given or no validated non-VPN network is found, and then
                // only one attempt is made.
                val nonVpnNetwork = context?.let { HttpUtil.findValidatedNonVpnNetwork(it) }
                try {
                    HttpUtil.getSubscriptionCancellable(
                        url = normalized,
                        userAgentRaw = subscription.userAgent,
                        context = context,
                        forcedNetwork = nonVpnNetwork,
                    )
                } catch (cancel: CancellationException) {
                    throw cancel
                } catch (e: Exception) {
                    // Retries on the default network only if the first attempt was forced onto a
                    // specific network; otherwise the error propagates.
                    if (nonVpnNetwork != null) {
                        Log.w(AppConfig.TAG, "AUTH_SUB_FETCH_RETRY_DEFAULT type=${e.javaClass.simpleName}")
                        HttpUtil.getSubscriptionCancellable(
                            url = normalized,
                            userAgentRaw = subscription.userAgent,
                            context = context,
                            forcedNetwork = null,
                        )
                    } else {
                        throw e
                    }
                }
            }
        } catch (e: Exception) {
            // Rethrown after logging, so the outer handler in importAuthenticatedSubscription
            // turns it into a 0 result.
            Log.e(AppConfig.TAG, "AUTH_SUB_FETCH_FAIL type=${e.javaClass.simpleName}")
            throw e
        }
        Log.i(AppConfig.TAG, "AUTH_SUB_FETCH_OK bytes=${payload.length} durationMs=${System.currentTimeMillis() - fetchStartedAt}")
        if (payload.isBlank()) {
            Log.e(AppConfig.TAG, "AUTH_SUB_IMPORT_REJECTED reason=empty_response")
            return 0
        }
        // Both the token and the user id must still match the snapshots, or the fetched payload is
        // discarded before any stored configs change.
        currentCoroutineContext().ensureActive()
        if (
            accountToken != AuthStore.getAuthToken().orEmpty() ||
            accountProfile != AuthStore.getRemnawaveUserId()
        ) {
            return 0
        }
        Log.i(AppConfig.TAG, "AUTH_SUB_IMPORT_START")
        val imported = try {
            AngConfigManager.replaceSubscriptionConfigsSafely(
                payload,
                AUTH_ANDROID_SUB_ID
            )
        } catch (e: Exception) {
            Log.e(AppConfig.TAG, "AUTH_SUB_IMPORT_FAIL type=${e.javaClass.simpleName}")
            throw e
        }
        // Nothing is saved and the selection is not touched when no config was accepted.
        if (imported <= 0) {
            Log.e(AppConfig.TAG, "AUTH_SUB_IMPORT_REJECTED reason=no_valid_configs")
            return 0
        }

        restorePreferredSelection(
            previousSelectedGuid = previousSelectedGuid,
            previousSelectedRemarks = previousSelectedRemarks
        )

        // The record is saved only after a successful import, so lastUpdated marks the last good
        // refresh.
        subscription.lastUpdated = System.currentTimeMillis()
        MmkvManager.encodeSubscription(AUTH_ANDROID_SUB_ID, subscription)
        MmkvManager.encodeSettings("cache_subscription_id", AUTH_ANDROID_SUB_ID)
        Log.i(AppConfig.TAG, "AUTH_SUB_IMPORT_OK configs=$imported")
        return imported
    }

    /**
     * Picks the selection in this order: the same guid, an exact remarks match, a trimmed
     * case-insensitive remarks match, the first main-labelled config, and otherwise the first
     * server. Example: previous remarks "main EU" against a new server named "Main EU" fails the
     * exact step and matches at the case-insensitive step.
     */
    private fun restorePreferredSelection(
        previousSelectedGuid: String,
        previousSelectedRemarks: String
    ) {
        val serverList = MmkvManager.decodeServerList(AUTH_ANDROID_SUB_ID)
        // An empty list leaves the current selection as it is.
        if (serverList.isEmpty()) return

        if (serverList.contains(previousSelectedGuid)) {
            MmkvManager.setSelectServer(previousSelectedGuid)
            return
        }

        val remarksMatchGuid = previousSelectedRemarks
            .takeIf { it.isNotBlank() }
            ?.let { previousRemark ->
                serverList.firstOrNull { guid ->
                    remarksFor(guid) == previousRemark
                }
            }
        if (!remarksMatchGuid.isNullOrBlank()) {
            MmkvManager.setSelectServer(remarksMatchGuid)
            return
        }

        val remarksMatchLower = previousSelectedRemarks
            .trim()
            .lowercase()
            .takeIf { it.isNotBlank() }
            ?.let { previousRemark ->
                serverList.firstOrNull { guid ->
                    remarksFor(guid).trim().lowercase() == previousRemark
                }
            }
        if (!remarksMatchLower.isNullOrBlank()) {
            MmkvManager.setSelectServer(remarksMatchLower)
            return
        }

        val mainGuid = serverList.firstOrNull { guid ->
            val remarks = remarksFor(guid)
            isMainConfig(remarks)
        }
        if (!mainGuid.isNullOrBlank()) {
            MmkvManager.setSelectServer(mainGuid)
            return
        }

        // Safe to call first() here because an empty list returned earlier.
        MmkvManager.setSelectServer(serverList.first())
    }

    /**
     * Returns an empty string for a guid with no decodable config, so it never equals the
     * non-blank remarks being searched for.
     */
    private fun remarksFor(guid: String): String {
        return MmkvManager.decodeServerConfig(guid)?.remarks?.trim().orEmpty()
    }

    /**
     * Matches a listed label alone or followed by a space. For example, "Main 2" matches and
     * "Mainland" does not.
     */
    private fun isMainConfig(remarks: String): Boolean {
        val normalized = remarks.trim().lowercase()
        return normalized == "основной" ||
            normalized == "main" ||
            normalized == "primary" ||
            normalized.startsWith("основной ") ||
            normalized.startsWith("main ") ||
            normalized.startsWith("primary ")
    }
}
