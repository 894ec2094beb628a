/*
 * Logs how many delays were measured, then refreshes the selector sheet and selected-server view;
 * runBackgroundWarmup calls it on Dispatchers.Main.
 */
package com.belvetec.ang.ui

import android.util.Log

internal suspend fun MainActivity.backgroundWarmupApply(
    reason: String,
    measured: List<Pair<String, Long>>,
) {
    Log.i("com.example.vpn", "BACKGROUND_WARMUP reason=$reason measured=${measured.size}")
    refreshConfigSelectorSheet()
    renderSelectedServer()
}
