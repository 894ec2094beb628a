// Stand-in for com.tencent.mmkv.MMKV: the served AAR's native library loads on Android only, not on this JVM.
// Stores for real, in the app's SharedPreferences (one file per id); only the members the app calls.
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

class MMKV private constructor(private val mmapId: String) {

    // Resolved on each use, so an instance kept in a lazy field follows the current application.
    private val prefs: SharedPreferences
        get() = checkNotNull(appContext) { "MMKV.initialize(context) was not called" }
            .getSharedPreferences("mmkv_$mmapId", Context.MODE_PRIVATE)

    fun encode(key: String, value: String?): Boolean {
        val editor = prefs.edit()
        if (value == null) editor.remove(key) else editor.putString(key, value)
        editor.apply()
        return true
    }

    fun encode(key: String, value: Int): Boolean {
        prefs.edit().putInt(key, value).apply()
        return true
    }

    fun encode(key: String, value: Long): Boolean {
        prefs.edit().putLong(key, value).apply()
        return true
    }

    fun encode(key: String, value: Boolean): Boolean {
        prefs.edit().putBoolean(key, value).apply()
        return true
    }

    fun decodeString(key: String): String? = decodeString(key, null)

    fun decodeString(key: String, defaultValue: String?): String? =
        when (val value = prefs.all[key]) {
            null -> defaultValue
            is String -> value
            else -> value.toString()
        }

    fun decodeInt(key: String, defaultValue: Int): Int =
        when (val value = prefs.all[key]) {
            is Int -> value
            is Long -> value.toInt()
            is String -> value.toIntOrNull() ?: defaultValue
            else -> defaultValue
        }

    fun decodeLong(key: String, defaultValue: Long): Long =
        when (val value = prefs.all[key]) {
            is Long -> value
            is Int -> value.toLong()
            is String -> value.toLongOrNull() ?: defaultValue
            else -> defaultValue
        }

    fun decodeBool(key: String, defaultValue: Boolean): Boolean =
        when (val value = prefs.all[key]) {
            is Boolean -> value
            is String -> value.toBooleanStrictOrNull() ?: defaultValue
            else -> defaultValue
        }

    fun containsKey(key: String): Boolean = prefs.contains(key)

    fun allKeys(): Array<String>? = prefs.all.keys.toTypedArray()

    fun removeValueForKey(key: String) {
        prefs.edit().remove(key).apply()
    }

    // MMKV compacts its file here; SharedPreferences has nothing to compact, so pending writes are flushed.
    fun trim() {
        prefs.edit().commit()
    }

    companion object {
        const val MULTI_PROCESS_MODE = 2

        @Volatile
        private var appContext: Context? = null

        @JvmStatic
        fun initialize(context: Context): String {
            val app = context.applicationContext ?: context
            appContext = app
            return app.filesDir.absolutePath + "/mmkv"
        }

        @JvmStatic
        fun mmkvWithID(mmapId: String, mode: Int): MMKV = MMKV(mmapId)
    }
}
