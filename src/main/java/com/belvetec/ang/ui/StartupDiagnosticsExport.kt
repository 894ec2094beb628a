/*
 * Builds the startup-diagnostics chooser intent and starts it; any exception while building or
 * launching shows the startup_failed toast instead.
 */
package com.belvetec.ang.ui

import android.content.Intent

import com.belvetec.ang.R
import com.belvetec.ang.handler.StartupDiagnostics

internal suspend fun MainActivity.startupDiagnosticsExport() {
    try {
        val chooser: Intent = StartupDiagnostics.export(this@startupDiagnosticsExport)
        startActivity(chooser)
    } catch (e: Exception) {
        toast(R.string.startup_failed)
    }
}
