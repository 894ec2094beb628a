/*
 * Robolectric tests of the app-update handler. They check that the unique release-check work
 * exists once after app start and that scheduling again keeps the same work id. They check that
 * the worker still ends in SUCCEEDED when AppUpdateManager.enabled is false for the set installer.
 * They check that notify shows a release code only once until its offered_at stamp is old enough,
 * that UpdatePolicy.valid rejects releases breaking any of its rules, and that AppUpdateActivity
 * shows the update_failed dialog when its check fails.
 */
package com.belvetec.ang.handler

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.belvetec.ang.R
import com.belvetec.ang.ui.AppUpdateActivity
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    /**
     * Baseline release that UpdatePolicy.valid accepts, as asserted in the notification test. The
     * policy test changes one field of it at a time, so each rejection points to that one field.
     */
    private val release = AppRelease(4000800, "2.1.0", "https://updates.example/downloads/Example-VPN-Android-2.1.0.apk", "a".repeat(64), 12_000_000)

    /**
     * Polls because WorkManager and the update activity finish their work off the test thread. It
     * fails with a message naming what it waited for once 20 seconds have passed.
     */
    private fun waitUntil(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            // Drains the Robolectric main looper each round; without this, callbacks posted to the
            // main thread would never run and the condition could never change.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun appStartSchedulesTheReleaseCheckOnceAndWorkerSkipsPlayInstalls() {
        val workManager = WorkManager.getInstance(context)
        // Expects exactly one entry before the test schedules anything, so this entry comes from
        // app start.
        val scheduled = workManager.getWorkInfosForUniqueWork("app_release_check").get(10, TimeUnit.SECONDS)
        assertEquals(1, scheduled.size)
        AppUpdateManager.schedule(context)
        // A second schedule call must leave the same single work id, neither replacing nor adding
        // work.
        assertEquals(listOf(scheduled.single().id), workManager.getWorkInfosForUniqueWork("app_release_check").get(10, TimeUnit.SECONDS).map { it.id })

        @Suppress("DEPRECATION")
        context.packageManager.setInstallerPackageName(context.packageName, "com.android.vending")
        assertFalse(AppUpdateManager.enabled(context))
        // Runs a one-off worker directly so that its final state can be awaited.
        val request = OneTimeWorkRequestBuilder<AppUpdateWorker>().build()
        workManager.enqueue(request)
        waitUntil("worker success") { workManager.getWorkInfoById(request.id).get()?.state == WorkInfo.State.SUCCEEDED }
    }

    @Test
    fun validReleaseIsNotifiedAtMostOncePerDayPerCode() {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notifications = shadowOf(manager)
        assertTrue(UpdatePolicy.valid(release))
        AppUpdateManager.notify(context, release)
        assertEquals(1, notifications.size())
        // android.text is the key of the notification's text extra; the text must be
        // update_available filled with the release version.
        assertEquals(context.getString(R.string.update_available, "2.1.0"), notifications.allNotifications.single().extras.getString("android.text"))

        // cancelAll removes the shown notification but not the manager's record of it, so the same
        // code is not shown again.
        manager.cancelAll()
        AppUpdateManager.notify(context, release)
        assertEquals(0, notifications.size())
        // A higher code is shown even though a release was just offered.
        AppUpdateManager.notify(context, release.copy(code = 4000801, version = "2.1.1"))
        assertEquals(1, notifications.size())

        manager.cancelAll()
        // Moves offered_at back 25 hours, after which the code offered a moment ago is shown once
        // more.
        AppUpdateManager.preferences(context).edit().putLong("offered_at", System.currentTimeMillis() - TimeUnit.HOURS.toMillis(25)).apply()
        AppUpdateManager.notify(context, release.copy(code = 4000801, version = "2.1.1"))
        assertEquals(1, notifications.size())
    }

    @Test
    fun policyRejectsReleasesOutsideTheRules() {
        // Each copy breaks one rule: plain http, another host, an explicit port, a query string,
        // another file name, a pre-release version, an upper-case hash, a zero size, an over-limit
        // size, or a zero code. toString is the assert message, so a failure names the case.
        listOf(
            release.copy(url = "http://updates.example/downloads/Example-VPN-Android-2.1.0.apk"),
            release.copy(url = "https://other.example/downloads/Example-VPN-Android-2.1.0.apk"),
            release.copy(url = "https://updates.example:8443/downloads/Example-VPN-Android-2.1.0.apk"),
            release.copy(url = "https://updates.example/downloads/Example-VPN-Android-2.1.0.apk?x=1"),
            release.copy(url = "https://updates.example/downloads/other.apk"),
            release.copy(version = "2.1.0-beta"),
            release.copy(sha256 = "A".repeat(64)),
            release.copy(bytes = 0),
            release.copy(bytes = 200_000_001),
            release.copy(code = 0),
        ).forEach { assertFalse(it.toString(), UpdatePolicy.valid(it)) }
    }

    @Test
    fun failedCheckShowsTheFailureDialog() {
        // setup() takes the activity to resumed. The test relies on the check it starts failing in
        // this environment.
        val activity = Robolectric.buildActivity(AppUpdateActivity::class.java).setup().get()
        waitUntil("failure dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        // android.R.id.message is the view that holds an AlertDialog's message text.
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)
        assertEquals(activity.getString(R.string.update_failed), message.text.toString())
    }
}
