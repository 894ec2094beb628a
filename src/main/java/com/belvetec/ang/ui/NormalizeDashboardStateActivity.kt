/*
 * Rewrites stored subscription settings once, on an IO coroutine, then closes itself without
 * showing anything. It drops the "__default_subscription__" entry, keeps only "auth_backend" in
 * the list, makes it the cached subscription id and turns off group-all display. A failure is
 * logged, and the activity still finishes.
 */
package com.belvetec.ang.ui

import android.os.Bundle
import android.util.Log

import androidx.lifecycle.lifecycleScope

import com.belvetec.ang.handler.MmkvManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NormalizeDashboardStateActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val before = MmkvManager.decodeSubsList()
                if (before.contains("__default_subscription__")) {
                    MmkvManager.removeSubscription("__default_subscription__")
                }
                // The list is read again so that the filter and the logged count reflect the state
                // after removal.
                val afterRemove = MmkvManager.decodeSubsList()
                // Keep only the backend subscription in the list
                val next = afterRemove.filter { it == "auth_backend" }
                // For ["x", "auth_backend", "y"] this stores ["auth_backend"]; if that id is
                // absent, an empty list is stored.
                MmkvManager.encodeSubsList(next)
                MmkvManager.encodeSettings("cache_subscription_id", "auth_backend")
                MmkvManager.encodeSettings("pref_group_all_display", false)
                Log.i("com.example.vpn", "NORMALIZE_DASHBOARD_STATE completed before=${before.size} afterRemove=${afterRemove.size} after=${next.size}")
            } catch (e: Exception) {
                Log.e("com.example.vpn", "NORMALIZE_DASHBOARD_STATE failed", e)
            }
            // This runs after success or failure, and finish is switched to the main thread.
            withContext(Dispatchers.Main) {
                finish()
            }
        }
    }
}
