package com.belvetec.ang.service

import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import com.belvetec.ang.AppConfig
import com.belvetec.ang.contracts.Tun2SocksControl
import com.belvetec.ang.handler.AutoSwitchRuntime
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.V2RayNativeManager
import com.belvetec.ang.handler.V2RayServiceManager
import com.belvetec.ang.handler.V2rayConfigManager
import java.net.InetAddress
import libv2ray.CoreCallbackHandler

/**
 * Runs the core for the selected server behind a TUN: TUN -> tun2socks -> the core's socks inbound.
 * A start while running brings the tunnel up again for the newly selected server. Started with
 * startService: once the TUN is up the system keeps the service bound, so it needs no notification.
 */
class V2RayVpnService : VpnService() {
    private var vpnInterface: ParcelFileDescriptor? = null
    private var tun2Socks: Tun2SocksControl? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == V2RayServiceManager.ACTION_STOP) {
            stopV2Ray(startId)
            return START_NOT_STICKY
        }
        if (!startV2Ray()) {
            stopV2Ray(startId)
        }
        return START_NOT_STICKY
    }

    override fun onRevoke() {
        stopV2Ray()
    }

    override fun onDestroy() {
        stopTunnel()
        super.onDestroy()
    }

    private fun startV2Ray(): Boolean {
        val guid = MmkvManager.getSelectServer()
        if (guid.isNullOrBlank()) {
            Log.w(AppConfig.TAG, "VPN start: no server selected")
            return false
        }
        val config = V2rayConfigManager.getV2rayConfig(this, guid)
        if (!config.status) {
            Log.w(AppConfig.TAG, "VPN start: config can't be built")
            return false
        }
        stopTunnel()
        return try {
            V2RayNativeManager.initCoreEnv(this)
            val controller = V2RayNativeManager.newCoreController(CoreCallback())
            V2RayServiceManager.coreController = controller
            controller.startLoop(config.content)
            setupTun(MmkvManager.decodeServerConfig(guid)?.remarks.orEmpty())
            AutoSwitchRuntime.start(this)
            true
        } catch (e: Exception) {
            Log.e(AppConfig.TAG, "VPN start failed; type=${e.javaClass.simpleName}", e)
            false
        }
    }

    private fun setupTun(session: String) {
        val tun = try {
            Builder()
                .setSession(session)
                .setMtu(VPN_MTU)
                .addAddress(InetAddress.getByName(TUN_ADDRESS), TUN_PREFIX)
                .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                // The app's own sockets, the core's outbound among them, stay off the tunnel.
                .addDisallowedApplication(packageName)
                .establish()
        } catch (e: Exception) {
            Log.w(AppConfig.TAG, "VPN start: TUN setup failed; type=${e.javaClass.simpleName}")
            null
        }
        if (tun == null) {
            Log.w(AppConfig.TAG, "VPN start: the host gave no TUN; the core runs without tun2socks")
            return
        }
        vpnInterface = tun
        tun2Socks = Tun2SocksService(this, tun, V2rayConfigManager.SOCKS_PORT, VPN_MTU).also {
            it.startTun2Socks()
        }
    }

    /** Stops tun2socks and the core and closes the TUN; the service itself keeps running. */
    private fun stopTunnel() {
        AutoSwitchRuntime.stop()
        tun2Socks?.stopTun2Socks()
        tun2Socks = null
        try {
            V2RayServiceManager.coreController?.stopLoop()
        } catch (e: Exception) {
            Log.e(AppConfig.TAG, "Core stop failed; type=${e.javaClass.simpleName}")
        }
        V2RayServiceManager.coreController = null
        vpnInterface?.close()
        vpnInterface = null
    }

    /** stopSelf(startId) keeps the service for a start sent after this stop. */
    private fun stopV2Ray(startId: Int = -1) {
        stopTunnel()
        stopSelf(startId)
        V2RayServiceManager.postRunning(false)
    }

    private class CoreCallback : CoreCallbackHandler {
        override fun startup(): Long {
            V2RayServiceManager.postRunning(true)
            return 0
        }

        override fun shutdown(): Long {
            V2RayServiceManager.postRunning(false)
            return 0
        }
    }

    private companion object {
        const val VPN_MTU = 1500
        const val TUN_ADDRESS = "10.10.14.1"
        const val TUN_PREFIX = 30
    }
}
