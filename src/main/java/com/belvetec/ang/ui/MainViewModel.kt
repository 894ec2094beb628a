package com.belvetec.ang.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.belvetec.ang.dto.ServersCache
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.V2RayServiceManager

/**
 * The dashboard's server list: the profiles of the current subscription (all of them when no
 * subscription is chosen) and the VPN state the service posts.
 */
class MainViewModel : ViewModel() {
    var subscriptionId: String = MmkvManager.decodeSettingsString("cache_subscription_id").orEmpty()
        private set

    val isRunning: LiveData<Boolean> = V2RayServiceManager.running

    val serversCache: MutableList<ServersCache> = mutableListOf()

    fun reloadServerList() {
        val guids = if (subscriptionId.isBlank()) {
            MmkvManager.decodeAllServerList()
        } else {
            MmkvManager.decodeServerList(subscriptionId)
        }
        serversCache.clear()
        guids.forEach { guid ->
            MmkvManager.decodeServerConfig(guid)?.let { serversCache.add(ServersCache(guid, it)) }
        }
    }

    // Callers call this after an import too, so the list is reloaded even for the same id.
    fun subscriptionIdChanged(id: String) {
        if (subscriptionId != id) {
            subscriptionId = id
            MmkvManager.encodeSettings("cache_subscription_id", id)
        }
        reloadServerList()
    }
}
