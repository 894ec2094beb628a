/*
 * Suspends while the auth API deletes the account for the given token.
 */
package com.belvetec.ang.ui

internal suspend fun MainActivity.deleteCurrentAccount(token: String) {
    authApi.deleteAccount(token)
}
