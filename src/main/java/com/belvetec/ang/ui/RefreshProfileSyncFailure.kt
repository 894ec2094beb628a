/*
 * Hands a profile sync failure to the activity's unauthorized-session handling, tagged
 * "profile_sync"; it shows nothing by itself.
 */
package com.belvetec.ang.ui

import kotlinx.coroutines.CoroutineScope

internal class RefreshProfileSyncFailure(
    private val activity: MainActivity,
    private val e: Exception,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.handleUnauthorizedSession("profile_sync", e)
    }
}
