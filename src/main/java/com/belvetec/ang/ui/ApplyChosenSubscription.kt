/*
 * Refreshes the main screen after a subscription is picked: it bumps the account revision, drops
 * the cached whitelist state, relabels the tariff title, then redraws each dependent panel.
 */
package com.belvetec.ang.ui

import android.widget.TextView
import com.belvetec.ang.R
import com.belvetec.ang.dto.AccountSubscription

internal fun MainActivity.applyChosenSubscription(chosen: AccountSubscription, imported: Int) {
    accountRevision += 1
    lastWhitelistState = null
    findViewById<TextView>(R.id.iv_tariff_summary_title).apply {
        text = "${chosen.name ?: "Подписка"} ▾"
    }
    mainViewModel.subscriptionIdChanged("auth_backend")
    updateSubscriptionDaysLeft()
    populateDashboardDrawers()
    refreshWhitelistStateCard()
    renderSelectedServer()
    refreshConfigSelectorSheet()
    // A positive import count starts a background warmup, while zero only shows a retry toast.
    if (imported > 0) {
        scheduleBackgroundWarmup("account_subscription", true)
    } else {
        toast("Подписка выбрана, но конфигурации пока не загрузились. Нажмите подключение для повторной попытки.")
    }
}
