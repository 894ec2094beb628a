/*
 * On creation, rewrites the stored subscription list in the background so it keeps only the
 * "auth_backend" key, logs the counts before and after, then closes itself on the main thread.
 */
package com.belvetec.ang.ui

import android.os.Bundle
import android.util.Log
import androidx.lifecycle.lifecycleScope
import com.belvetec.ang.handler.MmkvManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FixSubscriptionsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val current = MmkvManager.decodeSubsList()
                Log.i("com.oblakoapp.vpn", "FIX_SUBS started subscriptions=${current.size}")

                // Keep only the auth backend subscription
                val safeKeys = current.filter { key ->
                    key == "auth_backend"
                }

                // Overwrites the stored list; if the key is absent, an empty list is stored.
                MmkvManager.encodeSubsList(safeKeys)

                Log.i("com.oblakoapp.vpn", "FIX_SUBS completed subscriptions=${safeKeys.size}")
            } catch (e: Exception) {
                Log.e("com.oblakoapp.vpn", "FIX_SUBS failed", e)
            }

            // Closes the activity whether the rewrite succeeded or failed.
            withContext(Dispatchers.Main) {
                finish()
            }
        }
    }
}
