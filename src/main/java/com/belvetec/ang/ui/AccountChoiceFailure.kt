/*
 * Reacts to a failed subscription choice: unauthorized errors go to the activity's session handler
 * tagged account_subscription, and anything else shows a retry toast.
 */
package com.belvetec.ang.ui

internal class AccountChoiceFailure(
    private val activity: MainActivity,
    private val e: Exception
) {

    fun execute() {

        if (activity.isUnauthorized(e)) {
            activity.handleUnauthorizedSession(
                "account_subscription",
                e
            )
            return
        }

        activity.toast(
            "Не удалось применить подписку. Нажмите подключение для повторной попытки."
        )
    }
}
