/*
 * Gathers string constants for auth: a default backend URL, the name of the MMKV store, the keys
 * under which auth values are saved in that store, and login flow names.
 */
package com.belvetec.ang

/**
 * Auth-related constants and persistence keys.
 */
object AppConfigAuth {
    // Default backend URL.
    const val DEFAULT_BACKEND_URL: String = "https://api.backend.example"

    // MMKV store for authentication-related values.
    const val MMKV_AUTH: String = "AUTH"

    // Preference keys (stored in MMKV).
    const val KEY_BACKEND_URL: String = "auth_backend_url"

    /**
     * Renaming any key string would leave values saved under the old key unread, so these strings
     * must stay fixed once values are stored.
     */
    const val KEY_AUTH_TOKEN: String = "auth_token"
    const val KEY_AUTH_IS_LOGGED_IN: String = "auth_is_logged_in"

    const val KEY_AUTH_EMAIL: String = "auth_email"
    const val KEY_AUTH_TELEGRAM_ID: String = "auth_telegram_id"
    const val KEY_AUTH_REMNAWAVE_USER_ID: String = "auth_remnawave_user_id"
    const val KEY_AUTH_PLAN: String = "auth_plan"

    const val KEY_AUTH_ACTIVE_UNTIL: String = "auth_active_until"

    // Config versions.
    const val KEY_AUTH_CONFIG_VERSION: String = "auth_config_version"
    const val KEY_AUTH_PROFILE_VERSION: String = "auth_profile_version"

    // Login flows.
    const val FLOW_EMAIL_PASSWORD: String = "email_password"
    /**
     * Flow names are stored values, not store keys.
     */
    const val FLOW_EMAIL_CODE: String = "email_code"
    const val FLOW_TELEGRAM: String = "telegram"
    const val FLOW_GOOGLE: String = "google"

    const val KEY_AUTH_LAST_FLOW: String = "auth_last_flow"
}
