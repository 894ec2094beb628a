/*
 * Seeds three subscriptions, launches a maintenance activity, and waits up to 10 s for it to
 * finish by itself; each activity must leave only auth_backend in the subscription list. The
 * second test also checks that the default subscription entry is gone, cache_subscription_id
 * points at auth_backend and pref_group_all_display is stored as false.
 */
package com.belvetec.ang.ui

import android.app.Activity
import android.os.Looper
import com.belvetec.ang.dto.SubscriptionItem
import com.belvetec.ang.handler.MmkvManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MaintenanceActivitiesTest {
    private fun runWithThreeSubscriptions(activityClass: Class<out Activity>) {
        // Emptying the list first makes the three encodeSubscription calls its only entries, which
        // the size check confirms.
        MmkvManager.encodeSubsList(emptyList())
        listOf("auth_backend", "__default_subscription__", "manual-1").forEach {
            MmkvManager.encodeSubscription(it, SubscriptionItem(remarks = it, url = "https://sub.test/$it"))
        }
        assertEquals(3, MmkvManager.decodeSubsList().size)
        val activity = Robolectric.buildActivity(activityClass).setup().get()
        val deadline = System.currentTimeMillis() + 10_000
        // Each round idles the main looper and sleeps 20 ms, giving background work real time;
        // after 10 s, check throws IllegalStateException naming the activity.
        while (!activity.isFinishing) {
            check(System.currentTimeMillis() < deadline) { "${activityClass.simpleName} did not finish" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(listOf("auth_backend"), MmkvManager.decodeSubsList())
    }

    @Test
    fun fixSubscriptionsKeepsOnlyTheBackendSubscription() {
        runWithThreeSubscriptions(FixSubscriptionsActivity::class.java)
    }

    @Test
    fun normalizeDashboardStateKeepsOnlyTheBackendSubscriptionAndSelectsIt() {
        runWithThreeSubscriptions(NormalizeDashboardStateActivity::class.java)
        assertEquals(null, MmkvManager.decodeSubscription("__default_subscription__"))
        assertEquals("auth_backend", MmkvManager.decodeSettingsString("cache_subscription_id"))
        // With true as the default, the false result can only come from a stored false.
        assertEquals(false, MmkvManager.decodeSettingsBool("pref_group_all_display", true))
    }
}
