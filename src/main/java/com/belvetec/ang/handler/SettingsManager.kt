/*
 * Copies bundled .dat assets into the user asset directory and picks the URL used for delay tests.
 * initAssets reads each top-level .dat asset fully into memory and rewrites the target file only
 * when its bytes differ. getDelayTestUrl returns the stored setting, or a built-in default when it
 * is unset or blank, and a fixed second URL when fallback is asked for.
 */
package com.belvetec.ang.handler

import android.content.Context
import android.content.res.AssetManager
import android.util.Log
import com.belvetec.ang.AppConfig
import com.belvetec.ang.util.Utils
import java.io.File

object SettingsManager {
    private const val PREF_DELAY_TEST_URL = "pref_delay_test_url"
    private const val DEFAULT_DELAY_TEST_URL = "https://www.gstatic.com/generate_204"
    private const val DEFAULT_DELAY_TEST_FALLBACK_URL = "https://cp.cloudflare.com/generate_204"

    /**
     * Copies the bundled geo data files (*.dat) into the user asset path when missing or changed.
     */
    fun initAssets(context: Context, assets: AssetManager) {
        val target = File(Utils.userAssetPath(context))
        val names = assets.list("").orEmpty().filter { it.endsWith(".dat") && !it.contains('/') }
        for (name in names) {
            val bytes = assets.open(name).use { it.readBytes() }
            val file = File(target, name)
            // The length check comes first, so a file whose size already differs is rewritten
            // without reading it.
            if (file.isFile && file.length() == bytes.size.toLong() && file.readBytes().contentEquals(bytes)) {
                continue
            }
            file.writeBytes(bytes)
            Log.i(AppConfig.TAG, "Copied asset $name")
        }
    }

    fun getDelayTestUrl(fallback: Boolean = false): String {
        return if (fallback) {
            DEFAULT_DELAY_TEST_FALLBACK_URL
        } else {
            MmkvManager.decodeSettingsString(PREF_DELAY_TEST_URL)?.trim()?.takeIf { it.isNotEmpty() }
                ?: DEFAULT_DELAY_TEST_URL
        }
    }
}
