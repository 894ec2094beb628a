/*
 * Wraps six multi-process MMKV stores. They hold profiles as Gson JSON by guid, guid lists by
 * subscription id, test delays by guid, subscriptions with their ordered id list, the selected
 * guid, and settings. A profile's subscriptionId decides which list holds its guid, so
 * encodeServerConfig and removeServer update that list together with the profile store. Lists are
 * stored as JSON string arrays, and an unreadable one reads as empty.
 */
package com.belvetec.ang.handler

import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.dto.SubscriptionItem
import com.belvetec.ang.util.Utils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.tencent.mmkv.MMKV

/**
 * Profiles (JSON by guid), one ordered guid list per subscription id, the selected server,
 * subscriptions and their ordered list, settings and measured test delays.
 */
object MmkvManager {
    private const val ID_MAIN = "MAIN"
    private const val ID_PROFILE_FULL_CONFIG = "PROFILE_FULL_CONFIG"
    private const val ID_SERVER_LISTS = "SERVER_LISTS"
    private const val ID_SERVER_AFF = "SERVER_AFF"
    private const val ID_SUB = "SUB"
    private const val ID_SETTING = "SETTING"
    private const val KEY_SELECTED_SERVER = "SELECTED_SERVER"
    private const val KEY_SUBS_LIST = "SUBS_LIST"

    /**
     * Each store opens on first use, so MMKV.initialize must already have run; MULTI_PROCESS_MODE
     * lets several processes of the app share it.
     */
    private val mainStorage by lazy { MMKV.mmkvWithID(ID_MAIN, MMKV.MULTI_PROCESS_MODE) }
    private val profileStorage by lazy { MMKV.mmkvWithID(ID_PROFILE_FULL_CONFIG, MMKV.MULTI_PROCESS_MODE) }
    private val serverListStorage by lazy { MMKV.mmkvWithID(ID_SERVER_LISTS, MMKV.MULTI_PROCESS_MODE) }
    private val serverAffStorage by lazy { MMKV.mmkvWithID(ID_SERVER_AFF, MMKV.MULTI_PROCESS_MODE) }
    private val subStorage by lazy { MMKV.mmkvWithID(ID_SUB, MMKV.MULTI_PROCESS_MODE) }
    private val settingsStorage by lazy { MMKV.mmkvWithID(ID_SETTING, MMKV.MULTI_PROCESS_MODE) }

    private val gson = Gson()
    private val listType = object : TypeToken<MutableList<String>>() {}.type

    /**
     * Blank, malformed or JSON-null input gives a fresh mutable list, so callers can add to the
     * result and write it back.
     */
    private fun decodeList(json: String?): MutableList<String> {
        if (json.isNullOrBlank()) return mutableListOf()
        return runCatching { gson.fromJson<MutableList<String>>(json, listType) }.getOrNull() ?: mutableListOf()
    }

    //region servers

    fun getSelectServer(): String? = mainStorage.decodeString(KEY_SELECTED_SERVER)

    fun setSelectServer(guid: String) {
        mainStorage.encode(KEY_SELECTED_SERVER, guid)
    }

    fun decodeServerList(subId: String): MutableList<String> = decodeList(serverListStorage.decodeString(subId))

    private fun encodeServerList(subId: String, list: List<String>) {
        // An empty list deletes the key, so allKeys names only ids that still hold guids.
        if (list.isEmpty()) {
            serverListStorage.removeValueForKey(subId)
        } else {
            serverListStorage.encode(subId, gson.toJson(list))
        }
    }

    /**
     * Every stored guid: the subscriptions' lists in their order, then any other list.
     */
    fun decodeAllServerList(): MutableList<String> {
        // Subscription ids come first in their stored order, then other list keys sorted; with
        // subs list [s2, s1] and keys s1, s2, x the order is s2, s1, x, and the second distinct
        // drops a guid listed twice.
        val subIds = (decodeSubsList() + serverListStorage.allKeys().orEmpty().sorted()).distinct()
        return subIds.flatMap { decodeServerList(it) }.distinct().toMutableList()
    }

    fun decodeServerConfig(guid: String): ProfileItem? {
        // A blank guid reads as absent, which is how a missing selection passed as "" counts as no
        // profile.
        if (guid.isBlank()) return null
        val json = profileStorage.decodeString(guid) ?: return null
        // A profile whose JSON fails to parse also reads as absent.
        return runCatching { gson.fromJson(json, ProfileItem::class.java) }.getOrNull()
    }

    /**
     * Stores the profile under guid (a new guid when blank) and keeps it in its subscription's list.
     */
    fun encodeServerConfig(guid: String, config: ProfileItem): String {
        val key = guid.ifBlank { Utils.getUuid() }
        // When the profile moves to another subscription, its guid leaves the old list before
        // joining the new one; a guid g re-saved from sub A to sub B ends up only in B's list.
        val previousSubId = decodeServerConfig(key)?.subscriptionId
        if (previousSubId != null && previousSubId != config.subscriptionId) {
            encodeServerList(previousSubId, decodeServerList(previousSubId).filter { it != key })
        }
        profileStorage.encode(key, gson.toJson(config))
        val list = decodeServerList(config.subscriptionId)
        // Re-saving under a guid already listed keeps its place in the list.
        if (!list.contains(key)) {
            list.add(key)
            encodeServerList(config.subscriptionId, list)
        }
        return key
    }

    fun removeServer(guid: String) {
        if (guid.isBlank()) return
        // The subscription id is read from the stored profile, so this must happen before the
        // profile is deleted below.
        val subId = decodeServerConfig(guid)?.subscriptionId
        if (subId != null) {
            encodeServerList(subId, decodeServerList(subId).filter { it != guid })
        }
        profileStorage.removeValueForKey(guid)
        serverAffStorage.removeValueForKey(guid)
        // The selection is cleared only when it pointed at this guid.
        if (getSelectServer() == guid) {
            mainStorage.removeValueForKey(KEY_SELECTED_SERVER)
        }
    }

    /**
     * Unlike removeServer, this leaves the selected guid in place; selectFirstIfNone and
     * decodeServerConfig treat a selection with no stored profile as none.
     */
    fun removeServerViaSubid(subId: String) {
        decodeServerList(subId).forEach { guid ->
            profileStorage.removeValueForKey(guid)
            serverAffStorage.removeValueForKey(guid)
        }
        serverListStorage.removeValueForKey(subId)
    }

    fun removeAllServer(): Int {
        // Counts the distinct guids before deleting; every list key is then cleared, including ids
        // not in the subscription list.
        val all = decodeAllServerList()
        serverListStorage.allKeys().orEmpty().forEach { removeServerViaSubid(it) }
        mainStorage.removeValueForKey(KEY_SELECTED_SERVER)
        return all.size
    }

    fun encodeServerTestDelayMillis(guid: String, testResult: Long) {
        if (guid.isBlank()) return
        serverAffStorage.encode(guid, testResult)
    }

    fun decodeServerTestDelayMillis(guid: String): Long? {
        // containsKey tells "never tested" (null) apart from a stored value, since decodeLong
        // would otherwise return its 0 default.
        if (guid.isBlank() || !serverAffStorage.containsKey(guid)) return null
        return serverAffStorage.decodeLong(guid, 0L)
    }

    //endregion

    //region subscriptions

    fun decodeSubsList(): MutableList<String> = decodeList(mainStorage.decodeString(KEY_SUBS_LIST))

    /**
     * Overwrites the ordered id list exactly as given.
     */
    fun encodeSubsList(subsList: List<String>) {
        mainStorage.encode(KEY_SUBS_LIST, gson.toJson(subsList))
    }

    fun decodeSubscription(subscriptionId: String): SubscriptionItem? {
        if (subscriptionId.isBlank()) return null
        val json = subStorage.decodeString(subscriptionId) ?: return null
        return runCatching { gson.fromJson(json, SubscriptionItem::class.java) }.getOrNull()
    }

    /**
     * Stores the subscription under subscriptionId (a new id when blank) and appends it to the list.
     */
    fun encodeSubscription(subscriptionId: String, subItem: SubscriptionItem): String {
        // A new id is appended at the end of the list, and an existing id keeps its place.
        val key = subscriptionId.ifBlank { Utils.getUuid() }
        subStorage.encode(key, gson.toJson(subItem))
        val subsList = decodeSubsList()
        if (!subsList.contains(key)) {
            subsList.add(key)
            encodeSubsList(subsList)
        }
        return key
    }

    fun decodeSubscriptions(): List<Pair<String, SubscriptionItem>> =
        decodeSubsList().mapNotNull { subId -> decodeSubscription(subId)?.let { subId to it } }

    fun removeSubscription(subscriptionId: String) {
        // Removes the stored subscription, then its id from the list, then its profiles and
        // delays.
        subStorage.removeValueForKey(subscriptionId)
        encodeSubsList(decodeSubsList().filter { it != subscriptionId })
        removeServerViaSubid(subscriptionId)
    }

    //endregion

    //region settings

    fun decodeSettingsString(key: String, defaultValue: String? = null): String? =
        settingsStorage.decodeString(key, defaultValue)

    fun decodeSettingsBool(key: String, defaultValue: Boolean = false): Boolean =
        settingsStorage.decodeBool(key, defaultValue)

    fun decodeSettingsLong(key: String, defaultValue: Long = 0L): Long =
        settingsStorage.decodeLong(key, defaultValue)

    fun encodeSettings(key: String, value: String?): Boolean = settingsStorage.encode(key, value)

    fun encodeSettings(key: String, value: Boolean): Boolean = settingsStorage.encode(key, value)

    fun encodeSettings(key: String, value: Long): Boolean = settingsStorage.encode(key, value)

    //endregion
}
