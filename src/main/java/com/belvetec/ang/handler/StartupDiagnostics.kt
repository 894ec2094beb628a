/*
 * Collects this app's recent logcat output, reduced to startup marker fragments, and writes it
 * with device details to a cache file. It returns a chooser intent that shares the file through a
 * FileProvider. sanitize is the per-line filter, applied on a background reader thread while the
 * coroutine polls for that thread to finish.
 */
package com.belvetec.ang.handler

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

 object StartupDiagnostics {
    private val markers = Regex(
        "AUTH_SUB_[A-Z_]+|STARTUP_EVENT [A-Z_]+|STARTUP_TIMING phase=[a-z_]+ ms=[0-9]+|PING_PROBE_TIMEOUT timeoutMs=[0-9]+"
    )

    fun sanitize(line: String): String? {
        // Returns null when no marker occurs, so mapNotNull drops the line; "x STARTUP_EVENT READY
        // y" becomes "STARTUP_EVENT READY".
        val found = markers.findAll(line).map { it.value }.toList()
        return found.takeIf { it.isNotEmpty() }?.joinToString(" ")
    }

    suspend fun export(context: Context): Intent = withContext(Dispatchers.IO) {
        val lines = Collections.synchronizedList(mutableListOf<String>())
        // -d dumps and exits instead of streaming, and -t 1500 keeps the last 1500 lines, so the
        // reader ends on its own.
        val command = mutableListOf("logcat", "-d", "-t", "1500", "-v", "brief")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            command += "--uid=${android.os.Process.myUid()}"
        }
        val process = ProcessBuilder(command).redirectErrorStream(true).start()
        // Keeps only the startup marker fragments of each log line, at most 400 of them
        val reader = Thread {
            try {
                process.inputStream.bufferedReader().useLines { sequence ->
                    sequence.mapNotNull(::sanitize).forEach { line ->
                        if (lines.size < 400) {
                            lines += line
                        }
                    }
                }
            } catch (_: Exception) {
            }
        }.apply { isDaemon = true; start() }
        try {
            // Polling instead of join keeps the wait cancellable and capped at 4 seconds.
            withTimeoutOrNull(4000) {
                while (reader.isAlive) {
                    delay(50)
                }
            }
            if (reader.isAlive) {
                // Killing a still-running logcat ends its output, letting the reader finish; join
                // then waits at most 500 ms.
                process.destroy()
            }
            reader.join(500)
        } finally {
            // Also runs on cancellation, so logcat is stopped either way.
            process.destroy()
        }
        val file = File(context.cacheDir, "oblako-startup-diagnostics.txt")
        // Copied under the list's lock, since the reader may still be appending if the join timed
        // out.
        val exportedLines = synchronized(lines) { lines.toList() }
        file.writeText(
            buildString {
                append("OBLAKO 2.0.30; Android ${Build.VERSION.RELEASE}; SDK ${Build.VERSION.SDK_INT}\n")
                append("${Build.MANUFACTURER} ${Build.MODEL}\n")
                append(exportedLines.joinToString("\n"))
            }
        )
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.cache", file)
        // The read-permission flag lets the chosen app open the content URI.
        Intent.createChooser(Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), null)
    }
}
