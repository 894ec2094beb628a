/*
 * Toasts a summary of a subscription update, then reloads servers, re-renders the selection and
 * schedules a warmup when configs arrived, and always hides loading.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.R
import com.belvetec.ang.dto.SubscriptionUpdateResult

internal fun MainActivity.showSubscriptionUpdateResult (
    result: SubscriptionUpdateResult
) {
    when {
        result.successCount + result.failureCount + result.skipCount == 0 -> {
            toast(R.string.title_update_subscription_no_subscription)
        }
        // Short count message only for a clean run: success 2, failure 0, skip 0 qualifies; skip 1
        // falls to the full breakdown.
        result.successCount > 0 && result.failureCount + result.skipCount == 0 -> {
            toast(getString(R.string.title_update_config_count, result.configCount))
        }
        else -> {
            toast(getString(
                R.string.title_update_subscription_result,
                result.configCount, result.successCount, result.failureCount, result.skipCount
            ))
        }
    }
    if (result.configCount > 0) {
        mainViewModel.reloadServerList()
        renderSelectedServer()
        scheduleBackgroundWarmup("sub_update", true)
    }
    hideLoading()
}
