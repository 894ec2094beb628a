package com.belvetec.ang.util

import android.content.Context
import android.util.Base64
import com.belvetec.ang.AngApplication
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-GCM for values kept at rest. An encrypted value is MARKER + base64(iv + ciphertext); the
 * key is generated once and kept in the app's private preferences.
 */
object SecureValueCodec {
    private const val MARKER = "enc:v1:"
    private const val PREFS = "secure_value_codec"
    private const val KEY_AES = "aes_key"
    private const val IV_LENGTH = 12
    private const val TAG_BITS = 128

    private val random = SecureRandom()

    private val secretKey: SecretKey by lazy {
        val prefs = AngApplication.application.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val stored = prefs.getString(KEY_AES, null)
        if (stored != null) {
            return@lazy SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES")
        }
        val key = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        prefs.edit().putString(KEY_AES, Base64.encodeToString(key.encoded, Base64.NO_WRAP)).commit()
        key
    }

    fun isEncrypted(raw: String): Boolean = raw.startsWith(MARKER)

    fun encrypt(text: String): String {
        val iv = ByteArray(IV_LENGTH).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, GCMParameterSpec(TAG_BITS, iv))
        val sealed = iv + cipher.doFinal(text.toByteArray(Charsets.UTF_8))
        return MARKER + Base64.encodeToString(sealed, Base64.NO_WRAP)
    }

    /**
     * A value without the marker is plain text and comes back as is; a marked value that can't
     * be decoded gives null.
     */
    fun decrypt(raw: String): String? {
        if (!isEncrypted(raw)) return raw
        return try {
            val sealed = Base64.decode(raw.removePrefix(MARKER), Base64.NO_WRAP)
            if (sealed.size <= IV_LENGTH) return null
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(TAG_BITS, sealed, 0, IV_LENGTH))
            String(cipher.doFinal(sealed, IV_LENGTH, sealed.size - IV_LENGTH), Charsets.UTF_8)
        } catch (e: Exception) {
            null
        }
    }
}
