package com.belvetec.ang.ui

import com.belvetec.ang.R
import com.belvetec.ang.dto.AccountSubscription

// The UI steps of AccountChoiceJob; each runs on the main thread.

/**
 * No usable subscription: the list and selection shown are cleared and the dashboard shows the
 * no-active-subscription state.
 */
internal fun applyAccountChoiceNoSubscription(activity: MainActivity) {
    activity.mainViewModel.serversCache.clear()
    activity.configSelectorPingingIds.clear()
    activity.setTestState(activity.getString(R.string.main_no_active_subscription))
    activity.renderSelectedServer()
    activity.refreshConfigSelectorSheet()
}

/**
 * The account's servers and selection were removed: the views are refreshed from storage.
 */
internal fun applyAccountChoiceCleared(activity: MainActivity) {
    activity.mainViewModel.subscriptionIdChanged("auth_backend")
    activity.renderSelectedServer()
    activity.refreshConfigSelectorSheet()
    activity.updateSubscriptionDaysLeft()
    activity.populateDashboardDrawers()
}

/**
 * Switching to another subscription: the VPN is stopped (the job waits for it) and the switch is
 * shown.
 */
internal fun applyAccountChoiceSwitching(activity: MainActivity) {
    activity.stopVpnIfRunning()
    activity.setConnectingHint(activity.getString(R.string.main_switching_subscription))
    activity.setTestState(activity.getString(R.string.main_switching_subscription))
}

/**
 * The profile of the chosen subscription is persisted: the drawers and days left follow it.
 */
internal fun applyAccountChoiceProfile(activity: MainActivity) {
    activity.updateSubscriptionDaysLeft()
    activity.populateDashboardDrawers()
}

/**
 * Done: the chosen subscription is shown and its servers warmed up.
 */
internal fun applyAccountChoiceDone(activity: MainActivity, selected: AccountSubscription, imported: Int) {
    activity.setTestState("")
    activity.applyChosenSubscription(selected, imported)
}
