/*
 * On a created tariff payment, hides the loader, opens the confirmation address and toasts which
 * tariff option's payment is opening.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.R
import com.belvetec.ang.util.Utils
import kotlinx.coroutines.CoroutineScope

internal class OpenTariffPurchaseSuccess(
    private val activity: MainActivity,
    private val confirmationUrl: String,
    private val option: MainActivity.TariffPurchaseOption,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.hideLoading()
        Utils.openUri(activity, confirmationUrl)
        activity.toast(activity.getString(R.string.dashboard_opening_payment, option.title))
    }
}
