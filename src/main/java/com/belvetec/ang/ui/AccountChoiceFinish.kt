/*
 * Clears the account-choice busy flag and, only when the account is not ready, also clears
 * authSubscriptionRefreshTriggered.
 */
package com.belvetec.ang.ui

internal class AccountChoiceFinish(
    private val activity: MainActivity
) {

    fun execute() {

        activity.accountChoiceBusy = false

        if (!activity.accountReady) {
            activity.authSubscriptionRefreshTriggered = false
        }
    }
}
