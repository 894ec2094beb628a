/*
 * Supplies the device details sent with auth requests: a persistent random device id, plus
 * platform, model, OS version and a user-agent string built from the build properties.
 */
package com.belvetec.ang.handler

import android.os.Build
import com.belvetec.ang.util.Utils

object AuthDeviceIdentity {
    private const val KEY_AUTH_DEVICE_ID = "auth_device_id"

    /**
     * The id is created once and stored, so later calls return the same value. A stored value that
     * is blank after trimming counts as missing and is replaced.
     */
    fun getOrCreateDeviceId(): String {
        val existing = MmkvManager.decodeSettingsString(KEY_AUTH_DEVICE_ID)?.trim().orEmpty()
        if (existing.isNotEmpty()) {
            return existing
        }
        val generated = Utils.getUuid()
        MmkvManager.encodeSettings(KEY_AUTH_DEVICE_ID, generated)
        return generated
    }

    fun devicePlatform(): String = "android"

    /**
     * Empty parts are skipped, so "Acme" and "X1" give "Acme X1". If both are empty, the fallback
     * text is returned.
     */
    fun deviceModel(): String {
        val manufacturer = Build.MANUFACTURER?.trim().orEmpty()
        val model = Build.MODEL?.trim().orEmpty()
        return listOf(manufacturer, model)
            .filter { it.isNotEmpty() }
            .joinToString(" ")
            .ifBlank { "Android device" }
    }

    fun deviceOsVersion(): String = Build.VERSION.RELEASE?.trim().orEmpty()

    /**
     * Parts are joined with slashes and empty ones are skipped: brand "acme", model "X1" and
     * release "14" give "android/acme/X1/14".
     */
    fun deviceUserAgent(): String {
        val brand = Build.BRAND?.trim().orEmpty()
        val model = Build.MODEL?.trim().orEmpty()
        val release = Build.VERSION.RELEASE?.trim().orEmpty()
        return listOf("android", brand, model, release)
            .filter { it.isNotEmpty() }
            .joinToString("/")
    }
}
