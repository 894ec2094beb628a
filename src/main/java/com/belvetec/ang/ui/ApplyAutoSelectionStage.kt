/*
 * Shows an auto-selection stage text as the connecting hint on the main thread, skipping outdated
 * runs.
 */
package com.belvetec.ang.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.applyAutoSelectionStage(runId: Int, stage: String) {
    if (runId != autoSelectionGeneration) return
    withContext(Dispatchers.Main) {
        setConnectingHint(stage)
    }
}
