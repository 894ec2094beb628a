/*
 * Caches the device list as Gson JSON in its own multi-process MMKV store, together with the time
 * of the last full save. saveDevices writes both keys, getSnapshot reads them back, and
 * removeDevice rewrites only the list. getSnapshot returns null when nothing was saved or the JSON
 * can't be parsed, and removeDevice does nothing in that case.
 */
package com.belvetec.ang.handler

import com.belvetec.ang.dto.HwidDevice
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.tencent.mmkv.MMKV

object DevicesCacheStore {
    private const val KEY_DEVICES = "devices_cache_list"
    private const val KEY_UPDATED_AT = "devices_cache_updated_at"

    private val storage by lazy { MMKV.mmkvWithID("DEVICES_CACHE", MMKV.MULTI_PROCESS_MODE) }
    private val gson = Gson()

    data class Snapshot(val devices: List<HwidDevice>, val updatedAtMs: Long)

    fun getSnapshot(): Snapshot? {
        val json = storage.decodeString(KEY_DEVICES) ?: return null
        val devices = runCatching {
            gson.fromJson<List<HwidDevice>>(json, object : TypeToken<List<HwidDevice>>() {}.type)
        }.getOrNull() ?: return null
        // An updatedAtMs of 0 means no save time was stored.
        return Snapshot(devices, storage.decodeLong(KEY_UPDATED_AT, 0L))
    }

    fun saveDevices(devices: List<HwidDevice>) {
        storage.encode(KEY_DEVICES, gson.toJson(devices))
        storage.encode(KEY_UPDATED_AT, System.currentTimeMillis())
    }

    fun removeDevice(hwid: String) {
        val snapshot = getSnapshot() ?: return
        // The save time is kept, so the removal does not make the list look freshly loaded.
        storage.encode(KEY_DEVICES, gson.toJson(snapshot.devices.filter { it.hwid != hwid }))
    }
}
