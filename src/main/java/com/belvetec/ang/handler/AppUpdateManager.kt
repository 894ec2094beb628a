/*
 * Checks a remote JSON manifest for a newer app build and tells the user through a notification.
 * schedule enqueues a periodic worker, which calls fetch. fetch reads at most 16,384 bytes,
 * validates the manifest and returns a release only when its version code is above a fixed value.
 * notify posts the notification and, through offered and shouldOffer, shares two preference keys
 * that limit the same version to one notification per day. The whole flow is skipped when enabled
 * reports that the app came from the one excluded installer.
 */
package com.belvetec.ang.handler

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.belvetec.ang.R
import com.belvetec.ang.ui.AppUpdateActivity
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object AppUpdateManager {
    const val MANIFEST = "https://mirror.example/downloads/android-latest.json"
    private const val CHANNEL = "app_updates"
    /**
     * Redirects are not followed, so a manifest answered with a redirect comes back as a
     * non-success response and fetch fails.
     */
    val client: OkHttpClient = OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).callTimeout(5, TimeUnit.MINUTES).followRedirects(false).followSslRedirects(false).build()

    /**
     * True for any installer other than that package, including when no installer is recorded.
     */
    fun enabled(context: Context) = context.packageManager.getInstallerPackageName(context.packageName) != "com.android.vending"
    fun preferences(context: Context): SharedPreferences = context.getSharedPreferences("app_updates", Context.MODE_PRIVATE)

    /**
     * The timestamp query parameter and the no-cache header keep caches from serving an older
     * manifest, and this copy of the client shortens the call timeout to 15 seconds.
     */
    fun fetch(): AppRelease? = client.newBuilder().callTimeout(15, TimeUnit.SECONDS).build().newCall(Request.Builder().url("$MANIFEST?check=${System.currentTimeMillis()}").header("Cache-Control", "no-cache").build()).execute().use {
        if (!it.isSuccessful) error("Check failed.")
        val body = checkNotNull(it.body) { "Empty manifest" }
        // contentLength is -1 when the size is unknown, so this rejects only bodies that declare
        // an oversize length; the loop below enforces the limit on the bytes actually read.
        if (body.contentLength() > 16_384) error("Check failed.")
        val manifest = body.byteStream().use { stream ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(4096)
            while (true) {
                val read = stream.read(buffer)
                if (read < 0) break
                // Exactly 16,384 bytes pass: four full 4,096-byte reads reach the limit, and any
                // further data fails.
                if (output.size() + read > 16_384) error("Check failed.")
                output.write(buffer, 0, read)
            }
            String(output.toByteArray(), Charsets.UTF_8)
        }
        val json = JSONObject(manifest)
        check(json.getString("packageName") == "com.example.vpnapp")
        val release = AppRelease(json.getLong("versionCode"), json.getString("versionName"), json.getString("url"), json.getString("sha256").lowercase(), json.getLong("bytes"))
        if (!UpdatePolicy.valid(release)) error("Check failed.")
        // Returns null when the version code is not above the threshold, so an up-to-date install
        // sees no release.
        release.takeIf { r -> r.code > 4000730L }
    }

    fun schedule(context: Context) {
        if (!enabled(context)) return
        val request = PeriodicWorkRequestBuilder<AppUpdateWorker>(12, TimeUnit.HOURS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build()
        // KEEP leaves an already scheduled check untouched, so calling schedule on every start
        // does not reset the 12-hour period.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("app_release_check", ExistingPeriodicWorkPolicy.KEEP, request)
    }
    fun shouldOffer(context: Context, release: AppRelease): Boolean {
        val prefs = preferences(context)
        // For example, code 5 offered at time T is offered again only from T+24h, while any
        // different code is offered at once.
        return prefs.getLong("offered_code", 0) != release.code || System.currentTimeMillis() - prefs.getLong("offered_at", 0) >= TimeUnit.DAYS.toMillis(1)
    }
    fun offered(context: Context, release: AppRelease) = preferences(context).edit().putLong("offered_code", release.code).putLong("offered_at", System.currentTimeMillis()).apply()
    fun notify(context: Context, release: AppRelease) {
        val manager = NotificationManagerCompat.from(context)
        if (!manager.areNotificationsEnabled() || !shouldOffer(context, release)) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) manager.createNotificationChannel(NotificationChannel(CHANNEL, context.getString(R.string.update_channel), NotificationManager.IMPORTANCE_DEFAULT))
        val intent = PendingIntent.getActivity(context, 8028, Intent(context, AppUpdateActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(context, CHANNEL).setSmallIcon(R.drawable.ic_app_update).setContentTitle(context.getString(R.string.update_title)).setContentText(context.getString(R.string.update_available, release.version)).setContentIntent(intent).setAutoCancel(true).build()
        // The offer is recorded only after posting succeeds; a SecurityException is swallowed,
        // which leaves shouldOffer true for the next run.
        try { manager.notify(8028, notification); offered(context, release) } catch (_: SecurityException) {}
    }
}
