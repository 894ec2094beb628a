/*
 * Handles a failed tariff payment request by hiding the loader, logging only the exception type,
 * and toasting its message cut to 160 characters, or a generic text.
 */
package com.belvetec.ang.ui

import android.util.Log
import com.belvetec.ang.R
import kotlinx.coroutines.CoroutineScope

internal class OpenTariffPurchaseFailure(
    private val activity: MainActivity,
    private val e: Exception,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.hideLoading()
        Log.e("com.example.vpn", "PAYMENT create failed; type=${e.javaClass.simpleName}")
        activity.toast(e.message?.take(160) ?: activity.getString(R.string.dashboard_payment_failed))
    }
}
