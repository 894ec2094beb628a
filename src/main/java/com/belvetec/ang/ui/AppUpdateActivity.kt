/*
 * Runs an in-app self-update. On start it fetches a newer release off the main thread and offers
 * it in a dialog. If accepted, it downloads the APK into the cache directory with a progress bar,
 * then checks the file's byte count, SHA-256 digest, package name, version code and signing
 * certificates before keeping it. A verified file is stored in pendingApk. If the app may not yet
 * install packages, the user is sent to system settings, and onResume continues the install on
 * return. Any failure deletes the file and shows an error dialog that closes the activity.
 */
package com.belvetec.ang.ui

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope

import com.belvetec.ang.R
import com.belvetec.ang.handler.AppRelease
import com.belvetec.ang.handler.AppUpdateManager

import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.Request

class AppUpdateActivity : AppCompatActivity() {

    /**
     * Set only after every download check passes; install does nothing while it is null.
     */
    private var pendingApk: File? = null
    /**
     * Set just before opening the settings screen so the next onResume re-checks the install
     * permission; cleared there at once so later resumes do nothing.
     */
    private var waitingPermission = false

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // When updates are disabled the activity closes without showing anything.
        if (!AppUpdateManager.enabled(this)) return finish()
        lifecycleScope.launch {
            try {
                // A null release means there is no update, which shows a toast and closes the
                // activity.
                val release = withContext(Dispatchers.IO) { AppUpdateManager.fetch() }
                if (release == null) {
                    Toast.makeText(this@AppUpdateActivity, R.string.update_current, Toast.LENGTH_LONG).show()
                    finish()
                    return@launch
                }
                AlertDialog.Builder(this@AppUpdateActivity)
                    .setTitle(R.string.update_title)
                    .setMessage(getString(R.string.update_available, release.version))
                    .setPositiveButton(R.string.update_now) { _, _ -> download(release) }
                    .setNegativeButton(R.string.update_later) { _, _ -> finish() }
                    .setOnCancelListener { finish() }
                    .show()
                AppUpdateManager.offered(this@AppUpdateActivity, release)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                showFailure()
            }
        }
    }

    private fun download(release: AppRelease) {
        // The bar runs from 0 to 100, fed with the percentage computed in the download loop.
        val progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 24, 24, 24)
            addView(TextView(this@AppUpdateActivity).apply { setText(R.string.update_downloading); setPadding(24, 24, 24, 24) })
            addView(progress)
        })
        lifecycleScope.launch {
            try {
                val apk = withContext(Dispatchers.IO) {
                    val dir = File(cacheDir, "updates").apply { mkdirs() }
                    // The nanoTime suffix gives each attempt its own file name, even for the same
                    // release code.
                    val file = File(dir, "release-${release.code}-${System.nanoTime()}.apk")
                    val call = AppUpdateManager.client.newCall(Request.Builder().url(release.url).build())
                    val job = coroutineContext[Job]!!
                    // Abort the HTTP call when the download coroutine is cancelled.
                    val cancellation = job.invokeOnCompletion { if (job.isCancelled) call.cancel() }
                    try {
                        val digest = MessageDigest.getInstance("SHA-256")
                        var progressValue = 0L
                        call.execute().use { response ->
                            if (!response.isSuccessful) throw IllegalStateException("Check failed.")
                            val body = response.body ?: throw IllegalStateException("No APK")
                            // OkHttp reports -1 when the length is unknown, so a response without
                            // a declared length is rejected as well.
                            if (body.contentLength() != release.bytes) throw IllegalStateException("Check failed.")
                            body.byteStream().use { input -> file.outputStream().use { output ->
                                val buffer = ByteArray(64 * 1024)
                                while (true) {
                                    // Checked once per chunk, so cancellation stops the loop
                                    // between reads, while call.cancel ends a read that is
                                    // blocked.
                                    coroutineContext.ensureActive()
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    progressValue += read
                                    // Stops a server that sends more bytes than the release
                                    // declares before the extra data is written.
                                    if (progressValue > release.bytes) throw IllegalStateException("Check failed.")
                                    digest.update(buffer, 0, read)
                                    output.write(buffer, 0, read)
                                    // The percentage is computed in Long before toInt. For
                                    // example, with 1,250,000 of 5,000,000 bytes read, 125,000,000
                                    // / 5,000,000 gives 25.
                                    withContext(Dispatchers.Main) { progress.progress = (progressValue * 100 / release.bytes).toInt() }
                                }
                            } }
                        }
                        // Catches a stream that ends early with fewer bytes than declared.
                        if (progressValue != release.bytes) throw IllegalStateException("Check failed.")
                        // Produces lowercase hex, two digits per byte, so release.sha256 must use
                        // the same form to match.
                        val hash = digest.digest().joinToString("") { "%02x".format(it) }
                        if (hash != release.sha256) throw IllegalStateException("Check failed.")
                        val archive = packageManager.getPackageArchiveInfo(file.path, PackageManager.GET_SIGNATURES)
                            ?: throw IllegalStateException("Invalid APK")
                        val current = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
                        // The archive must carry this app's package name and exactly the version
                        // code the release announced.
                        if (archive.packageName != packageName || archive.versionCode.toLong() != release.code) throw IllegalStateException("Check failed.")
                        // A missing or empty signature array is rejected outright rather than
                        // compared.
                        val candidate = archive.signatures?.takeIf { it.isNotEmpty() }?.toSet()
                            ?: throw IllegalStateException("Check failed.")
                        // Compared as sets, so the order does not matter, but the downloaded APK
                        // must carry exactly the installed app's certificates.
                        if (candidate != current.signatures!!.toSet()) throw IllegalStateException("Check failed.")
                        file
                    } catch (e: Exception) {
                        // Any failure, including cancellation, removes the partial or rejected
                        // file before rethrowing to the outer handler.
                        file.delete()
                        throw e
                    } finally {
                        // Removes the cancellation hook once the download ends, whatever the
                        // outcome.
                        cancellation.dispose()
                    }
                }
                pendingApk = apk
                // From Android O, installing packages needs a per-app grant, so the user is asked
                // to enable it first.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
                    AlertDialog.Builder(this@AppUpdateActivity)
                        .setMessage(R.string.update_permission)
                        .setPositiveButton(R.string.update_continue) { _, _ ->
                            waitingPermission = true
                            startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:$packageName")))
                        }
                        .setNegativeButton(R.string.update_later) { _, _ -> finish() }
                        .setOnCancelListener { finish() }
                        .show()
                } else install()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                showFailure()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (waitingPermission) {
            waitingPermission = false
            // If the grant is still missing on return, the update ends with the failure dialog.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) showFailure()
            else install()
        }
    }

    private fun install() {
        // Without a verified file there is nothing to install.
        val apk = pendingApk ?: return
        try {
            // The authority is the package name followed by ".cache". If getUriForFile throws, the
            // failure dialog is shown.
            val uri = FileProvider.getUriForFile(this, "$packageName.cache", apk)
            startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
            // The activity closes once the system installer has been started.
            finish()
        } catch (e: Exception) {
            showFailure()
        }
    }

    private fun showFailure() {
        // Skipped while the activity is finishing or destroyed, since a dialog cannot be shown on
        // it then.
        if (isFinishing || isDestroyed) return
        AlertDialog.Builder(this)
            .setMessage(R.string.update_failed)
            .setPositiveButton(android.R.string.ok) { _, _ -> finish() }
            .setOnCancelListener { finish() }
            .show()
    }
}
