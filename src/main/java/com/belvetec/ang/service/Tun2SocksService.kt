/*
 * Wraps the socks5 tunnel library behind Tun2SocksControl. startTun2Socks writes a YAML config
 * with the TUN's mtu and the core's socks port on loopback, then hands the file path and the TUN's
 * file descriptor to the library. stopTun2Socks calls the library's stop. The caller owns the
 * descriptor and closes it after stopping.
 */
package com.belvetec.ang.service

import android.content.Context
import android.os.ParcelFileDescriptor
import android.util.Log
import com.belvetec.ang.AppConfig
import com.belvetec.ang.contracts.Tun2SocksControl
import hev.sockstun.TProxyService
import java.io.File

/**
 * Moves the TUN's packets to the core's socks inbound through the socks5 tunnel library.
 */
class Tun2SocksService(
    private val context: Context,
    private val vpnInterface: ParcelFileDescriptor,
    private val socksPort: Int,
    private val mtu: Int,
) : Tun2SocksControl {

    override fun startTun2Socks() {
        val configFile = File(context.filesDir, "tun2socks.yml")
        configFile.writeText(
            """
            tunnel:
              mtu: $mtu
            socks5:
              port: $socksPort
              address: 127.0.0.1
              udp: 'udp'
            misc:
              log-level: warn
            """.trimIndent()
        )
        // Only the raw fd is passed, so the ParcelFileDescriptor must stay open while the tunnel
        // runs; the VPN service closes it only after stopTun2Socks.
        TProxyService.TProxyStartService(configFile.absolutePath, vpnInterface.fd)
        Log.i(AppConfig.TAG, "tun2socks started; socksPort=$socksPort")
    }

    override fun stopTun2Socks() {
        TProxyService.TProxyStopService()
        Log.i(AppConfig.TAG, "tun2socks stopped")
    }
}
