/*
 * Keeps auth state in a separate multi-process MMKV store. Profile and token fields pass through
 * SecureValueCodec, while versions, the login flag and the backend URL are stored plain.
 * AuthSessionManager writes and clears this state through its properties.
 */
package com.belvetec.ang.handler

import com.tencent.mmkv.MMKV
import com.belvetec.ang.util.SecureValueCodec

object AuthStore {
    private const val LEGACY_BACKEND_URL = ""

    /**
     * Opened lazily on first use, in multi-process mode, so every process reads the same "AUTH"
     * store.
     */
    private val storage by lazy { MMKV.mmkvWithID("AUTH", MMKV.MULTI_PROCESS_MODE) }

    /**
     * Only these keys are encrypted, migrated, exported and imported. Versions, the login flag and
     * the backend URL fall outside them.
     */
    private val sensitiveKeys = listOf(
        "auth_token",
        "auth_email",
        "auth_telegram_id",
        "auth_plan",
        "auth_active_until",
        "auth_remnawave_user_id",
        "auth_last_flow",
    )

    /**
     * Returns null when the key is absent or when decryption yields null.
     */
    private fun getSensitive(key: String): String? {
        val raw = storage.decodeString(key) ?: return null
        val decrypted = SecureValueCodec.decrypt(raw) ?: return null
        // Values still stored in plain text are re-written encrypted on first read
        if (!SecureValueCodec.isEncrypted(raw)) {
            storage.encode(key, SecureValueCodec.encrypt(decrypted))
        }
        return decrypted
    }

    /**
     * A null value deletes the key instead of storing an encrypted placeholder.
     */
    private fun setSensitive(key: String, value: String?) {
        if (value == null) {
            storage.removeValueForKey(key)
            return
        }
        storage.encode(key, SecureValueCodec.encrypt(value))
    }

    /**
     * Encrypts every plain-text sensitive value in place. The store is compacted only if at least
     * one value was rewritten.
     */
    fun migrateSensitiveValues() {
        var hasChanges = false
        sensitiveKeys.forEach { key ->
            val raw = storage.decodeString(key) ?: return@forEach
            if (!SecureValueCodec.isEncrypted(raw)) {
                storage.encode(key, SecureValueCodec.encrypt(raw))
                hasChanges = true
            }
        }
        if (hasChanges) {
            storage.trim()
        }
    }

    /**
     * Keys with no readable value are left out of the map. Reading through getSensitive also
     * encrypts any plain-text entry it meets.
     */
    fun exportSensitiveValues(): Map<String, String> {
        val result = mutableMapOf<String, String>()
        sensitiveKeys.forEach { key ->
            val value = getSensitive(key)
            if (value != null) {
                result[key] = value
            }
        }
        return result
    }

    /**
     * Keys missing from the map keep their current values, and map entries that are not sensitive
     * keys are ignored.
     */
    fun importSensitiveValues(values: Map<String, String>) {
        sensitiveKeys.forEach { key ->
            val value = values[key] ?: return@forEach
            setSensitive(key, value)
        }
        storage.trim()
    }

    var backendUrl: String
        get() {
            // The stored value is trimmed and loses one trailing slash, so "host/api/" reads as
            // "host/api". If it equals LEGACY_BACKEND_URL, that constant is written back through
            // the setter and returned.
            val stored = storage.decodeString("auth_backend_url", LEGACY_BACKEND_URL)
                ?.trim()
                ?.removeSuffix("/")
                .orEmpty()
            return if (stored == LEGACY_BACKEND_URL) {
                backendUrl = LEGACY_BACKEND_URL
                LEGACY_BACKEND_URL
            } else {
                stored
            }
        }
        set(url) {
            // The setter applies the same normalisation as the getter. Only one trailing slash is
            // removed, so "host//" is stored as "host/".
            storage.encode("auth_backend_url", url.trim().removeSuffix("/"))
        }

    var authToken: String?
        get() = getSensitive("auth_token")
        set(token) = setSensitive("auth_token", token)

    var email: String?
        get() = getSensitive("auth_email")
        set(email) = setSensitive("auth_email", email)

    var telegramId: Long?
        get() = getSensitive("auth_telegram_id")?.toLongOrNull()
        set(value) {
            // Zero or negative ids delete the key. When reading, a value that is not numeric comes
            // back as null.
            setSensitive("auth_telegram_id", value?.takeIf { it > 0L }?.toString())
        }

    var plan: String?
        get() = getSensitive("auth_plan")
        set(plan) = setSensitive("auth_plan", plan)

    var activeUntil: String?
        get() = getSensitive("auth_active_until")
        set(value) = setSensitive("auth_active_until", value)

    var remnawaveUserId: String?
        get() = getSensitive("auth_remnawave_user_id")
        set(value) = setSensitive("auth_remnawave_user_id", value)

    /**
     * Profile and config versions are plain ints and read as 0 when absent or after clearSession.
     */
    fun getProfileVersion(): Int = storage.decodeInt("auth_profile_version", 0)

    fun setProfileVersion(value: Int): Boolean = storage.encode("auth_profile_version", value)

    fun getConfigVersion(): Int = storage.decodeInt("auth_config_version", 0)

    fun setConfigVersion(value: Int): Boolean = storage.encode("auth_config_version", value)

    /**
     * Reads as false until setLoggedIn has run.
     */
    fun isLoggedIn(): Boolean = storage.decodeBool("auth_is_logged_in", false)

    fun setLoggedIn(value: Boolean): Boolean = storage.encode("auth_is_logged_in", value)

    var lastFlow: String?
        get() = getSensitive("auth_last_flow")
        set(value) = setSensitive("auth_last_flow", value)

    // The call forms AuthApiClient, AuthActivity and AuthSubscriptionImporter use.
    @JvmName("readBackendUrl") fun getBackendUrl(): String = backendUrl
    @JvmName("writeBackendUrl") fun setBackendUrl(url: String) { backendUrl = url }
    @JvmName("readAuthToken") fun getAuthToken(): String? = authToken
    @JvmName("readEmail") fun getEmail(): String? = email
    @JvmName("readLastFlow") fun getLastFlow(): String? = lastFlow
    @JvmName("readRemnawaveUserId") fun getRemnawaveUserId(): String? = remnawaveUserId

    /**
     * Removes every session field and both versions, and writes the login flag as false rather
     * than deleting it. The backend URL is kept.
     */
    fun clearSession() {
        storage.removeValueForKey("auth_token")
        storage.removeValueForKey("auth_email")
        storage.removeValueForKey("auth_telegram_id")
        storage.removeValueForKey("auth_plan")
        storage.removeValueForKey("auth_active_until")
        storage.removeValueForKey("auth_remnawave_user_id")
        storage.removeValueForKey("auth_profile_version")
        storage.removeValueForKey("auth_config_version")
        storage.encode("auth_is_logged_in", false)
        storage.removeValueForKey("auth_last_flow")
    }
}
