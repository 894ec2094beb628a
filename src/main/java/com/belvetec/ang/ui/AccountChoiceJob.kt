/*
 * Applies an account subscription choice off the main thread: it picks the requested usable
 * subscription or the preferred one, switches the backend when it is not primary, reloads the
 * profile, persists the session and imports the subscription's servers. Each stage reports to the
 * UI on Dispatchers.Main through the applyAccountChoice functions. Failures surface as thrown
 * exceptions.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.dto.AccountSubscriptionChoice
import com.belvetec.ang.handler.AuthSessionManager
import com.belvetec.ang.handler.AuthStore
import com.belvetec.ang.handler.AuthSubscriptionImporter
import com.belvetec.ang.handler.MmkvManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

internal class AccountChoiceJob(
    private val activity: MainActivity,
    private val requestedId: String?
) {

    suspend fun execute() {

        // An absent token becomes an empty string, and later checks compare it with AuthStore to
        // detect a session swap.
        val token = AuthStore.authToken.orEmpty()

        val subscriptions =
            activity.authApi.accountSubscriptions(token).items

        val selected = if (requestedId != null) {
            subscriptions.firstOrNull {
                it.id == requestedId && it.usable()
            }
        } else {
            AccountSubscriptionChoice.preferred(subscriptions)
        }

        // With no usable match, the account is marked not ready, servers under the auth_backend
        // subid are dropped and the selected server is cleared.
        if (selected == null) {

            activity.accountReady = false

            withContext(Dispatchers.Main) {
                applyAccountChoiceNoSubscription(activity)
            }

            MmkvManager.removeServerViaSubid(
                "auth_backend"
            )

            MmkvManager.setSelectServer("")

            withContext(Dispatchers.Main) {
                applyAccountChoiceCleared(activity)
            }

            return
        }

        // A non-primary choice needs the VPN stopped within 8 seconds before old servers are
        // removed and the backend is told to switch.
        if (!selected.isPrimary) {

            activity.accountReady = false

            withContext(Dispatchers.Main) {
                applyAccountChoiceSwitching(activity)
            }

            // A missing result (timeout) counts as not stopped
            val stopped = withTimeoutOrNull(8_000L) {
                activity.waitForVpnStop()
            } == true

            if (!stopped) {
                error("VPN stop timeout")
            }

            MmkvManager.removeServerViaSubid(
                "auth_backend"
            )

            MmkvManager.setSelectServer("")

            activity.authApi.selectAccountSubscription(
                token,
                selected.id
            )
        }

        val me = activity.authApi.me(token)

        // A cancellation check and a token check follow each network step, so a cancelled job or a
        // changed session stops before saving data.
        currentCoroutineContext().ensureActive()

        if (token != AuthStore.authToken.orEmpty()) {
            error("Session changed")
        }

        AuthSessionManager.persistSession(
            token,
            me,
            AuthStore.lastFlow.orEmpty()
        )

        withContext(Dispatchers.Main) {
            applyAccountChoiceProfile(activity)
        }

        val imported =
            AuthSubscriptionImporter
                .importAuthenticatedSubscription(
                    me.subscriptionUrl.orEmpty(),
                    activity
                )

        currentCoroutineContext().ensureActive()

        if (token != AuthStore.authToken.orEmpty()) {
            error("Session changed")
        }

        // Ready only when at least one server was imported; zero imported leaves the account not
        // ready.
        activity.accountReady = imported > 0

        withContext(Dispatchers.Main) {
            applyAccountChoiceDone(
                activity = activity,
                selected = selected,
                imported = imported
            )
        }
    }
}
