package com.belvetec.ang.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Base64
import com.belvetec.ang.AngApplication
import com.belvetec.ang.handler.AuthDeviceIdentity
import java.io.File
import java.security.MessageDigest
import java.util.UUID

object Utils {

    fun getUuid(): String = UUID.randomUUID().toString().replace("-", "")

    /**
     * The hardware id sent to the backend: ANDROID_ID (stable per device and signing key), or
     * the install's device id where the platform gives none.
     */
    fun getStableHwid(context: Context): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?.trim().orEmpty()
        return androidId.ifEmpty { AuthDeviceIdentity.getOrCreateDeviceId() }
    }

    /**
     * 32 bytes derived from the hardware id, base64 (URL-safe, unpadded), as the core's XUDP base key.
     */
    fun getDeviceIdForXUDPBaseKey(): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(getStableHwid(AngApplication.application).toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(digest, Base64.NO_PADDING or Base64.URL_SAFE or Base64.NO_WRAP)
    }

    fun openUri(context: Context, uriString: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uriString))
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    fun userAssetPath(context: Context): String {
        val dir = File(context.filesDir, "assets")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir.absolutePath
    }
}
