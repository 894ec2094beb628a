/*
 * Shows auto-selection measurement progress as the connecting hint, on the main thread.
 */
package com.belvetec.ang.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.applyAutoSelectionProgress(
    runId: Int,
    label: String,
    current: Int,
    total: Int
) {
    // A newer run changes the generation, so updates from an outdated run are dropped.
    if (runId != autoSelectionGeneration) return
    withContext(Dispatchers.Main) {
        setConnectingHint(formatConnectingMeasurementHint(label, current, total))
    }
}
