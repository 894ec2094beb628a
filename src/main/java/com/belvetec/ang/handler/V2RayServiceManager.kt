package com.belvetec.ang.handler

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.belvetec.ang.AppConfig
import com.belvetec.ang.service.V2RayVpnService
import libv2ray.CoreController

/**
 * Starts and stops V2RayVpnService. The caller must have the VPN permission (VpnService.prepare) first.
 */
object V2RayServiceManager {
    const val ACTION_STOP = "com.belvetec.ang.action.STOP_VPN"

    private val runningState = MutableLiveData(false)

    /** Posted true when the core starts and false when the service stops. */
    val running: LiveData<Boolean> = runningState

    /** The core the service runs; set by V2RayVpnService. */
    @Volatile
    internal var coreController: CoreController? = null

    fun isRunning(): Boolean = coreController?.isRunning == true

    internal fun postRunning(value: Boolean) {
        runningState.postValue(value)
    }

    /**
     * Starts the service for guid, or for the selected server when guid is null. False when there is
     * no server or its config can't be built.
     */
    fun startVService(context: Context, guid: String? = null): Boolean {
        val target = guid ?: MmkvManager.getSelectServer()
        if (target.isNullOrBlank()) {
            Log.w(AppConfig.TAG, "startVService: no server selected")
            return false
        }
        if (!V2rayConfigManager.getV2rayConfig(context, target).status) {
            Log.w(AppConfig.TAG, "startVService: config can't be built")
            return false
        }
        MmkvManager.setSelectServer(target)
        context.startService(Intent(context, V2RayVpnService::class.java))
        return true
    }

    fun stopVService(context: Context) {
        context.startService(Intent(context, V2RayVpnService::class.java).setAction(ACTION_STOP))
    }

    /**
     * Selects guid; the running service tears its tunnel down and starts again with it.
     */
    fun restartVService(context: Context, guid: String) {
        startVService(context, guid)
    }
}
