/*
 * Fetches subscription text over HTTP, optionally pinned to one network.
 * findValidatedNonVpnNetwork picks a network a caller can pass as forcedNetwork to
 * getSubscriptionCancellable. That method derives a per-call client from the shared one, binds its
 * sockets and DNS to that network, and reads the response through CancellableHttp. A non-2xx
 * status becomes an IOException, and a missing body gives an empty string.
 */
package com.belvetec.ang.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.belvetec.ang.AppConfig
import com.belvetec.ang.handler.CancellableHttp
import java.io.IOException
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request

object HttpUtil {
    /**
     * Shared base client. Each call derives its own client with newBuilder, which keeps these
     * timeouts and shares this client's connection pool and dispatcher.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * A network with validated internet access that is not a VPN, or null when there is none.
     */
    @Suppress("DEPRECATION")
    fun findValidatedNonVpnNetwork(context: Context): Network? {
        // If the service is missing or of another type, the safe cast yields null and the function
        // returns null instead of throwing.
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return null
        return connectivity.allNetworks.firstOrNull { network ->
            val caps = connectivity.getNetworkCapabilities(network) ?: return@firstOrNull false
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
                !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        }
    }

    /**
     * GETs the subscription text with the given user agent (the app's own when blank), through
     * forcedNetwork when given. Cancelling the coroutine cancels the request.
     */
    suspend fun getSubscriptionCancellable(
        url: String,
        userAgentRaw: String?,
        context: Context?,
        forcedNetwork: Network?,
    ): String {
        val builder = client.newBuilder()
        if (forcedNetwork != null) {
            // Both the socket factory and DNS are bound. With only sockets bound, hostnames would
            // still resolve on the default network, which may be the VPN.
            builder.socketFactory(forcedNetwork.socketFactory)
                .dns(object : Dns {
                    override fun lookup(hostname: String): List<InetAddress> = forcedNetwork.getAllByName(hostname).toList()
                })
        }
        // The raw agent is trimmed, so a whitespace-only value also falls back to the default.
        val userAgent = userAgentRaw?.trim()?.takeIf { it.isNotEmpty() } ?: defaultUserAgent(context)
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", userAgent)
            .get()
            .build()
        // use closes the response on every path, including the IOException thrown for a failed
        // status.
        return CancellableHttp.read(builder.build().newCall(request)).use { response ->
            if (!response.isSuccessful) {
                // For example, a 404 reply becomes "HTTP 404".
                throw IOException("HTTP ${response.code}")
            }
            response.body?.string().orEmpty()
        }
    }

    private fun defaultUserAgent(context: Context?): String {
        val version = context?.let {
            // A null context or a failed package lookup leaves version null rather than throwing.
            runCatching { it.packageManager.getPackageInfo(it.packageName, 0).versionName }.getOrNull()
        }
        // A version of 2.1.0 gives TAG/2.1.0, while no version gives TAG alone.
        return if (version.isNullOrBlank()) AppConfig.TAG else "${AppConfig.TAG}/$version"
    }
}
