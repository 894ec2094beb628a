/*
 * Copies a signed-in user's profile into AuthStore and clears it on logout. A session counts only
 * while both the logged-in flag and a non-blank token are present.
 */
package com.belvetec.ang.handler

import com.belvetec.ang.dto.MeResponse

object AuthSessionManager {
    fun persistSession(accessToken: String, me: MeResponse, flow: String) {
        AuthStore.authToken = accessToken
        AuthStore.email = me.email
        AuthStore.telegramId = me.telegramId
        AuthStore.plan = me.plan
        AuthStore.activeUntil = me.activeUntil
        AuthStore.remnawaveUserId = me.remnawaveUserId
        AuthStore.setProfileVersion(me.profileVersion)
        AuthStore.setConfigVersion(me.configVersion)
        AuthStore.lastFlow = flow
        // The flag is set last, after every profile field has been written.
        AuthStore.setLoggedIn(true)
    }

    fun clear() {
        AuthStore.clearSession()
        // Failures while removing the "auth_backend" server are ignored, so logout still
        // completes.
        runCatching { MmkvManager.removeServerViaSubid("auth_backend") }
    }

    fun hasSession(): Boolean {
        return AuthStore.isLoggedIn() && !AuthStore.authToken.isNullOrBlank()
    }
}
