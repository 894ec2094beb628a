/*
 * Robolectric tests that drive V2RayServiceManager and V2RayVpnService together. Profiles point at
 * local ServerSockets, the intents the manager starts are handed to the service by
 * deliverStartedService, and the core's config is parsed back as JSON to see which profile runs.
 * The tests cover start, restart with another profile and stop, along with the network callback
 * held while running. They also cover the background recheck leaving a server whose port is
 * closed, refusal of missing or unbuildable profiles, and delay measurement against open and
 * closed ports.
 */
package com.belvetec.ang.service

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.dto.ServersCache
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.handler.AutoSwitchRuntime
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.V2RayServiceManager
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.ServerSocket
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class VpnServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Kept open so their ports accept connections during a test, and closed in tearDown.
     */
    private val listeners = mutableListOf<ServerSocket>()
    /**
     * One controller per test, so the restart and stop intents reach the same service instance.
     */
    private var service: ServiceController<V2RayVpnService>? = null
    /**
     * Incremented on each delivery so every startCommand gets a new start id.
     */
    private var startId = 0

    @After
    fun tearDown() {
        // Stops a tunnel a test left running and delivers the stop intent, so the next test starts
        // from a stopped state.
        if (V2RayServiceManager.isRunning()) {
            V2RayServiceManager.stopVService(app)
            deliverStartedService()
        }
        listeners.forEach { it.close() }
    }

    /**
     * Port 0 lets the OS pick a free port. The socket stays open, so the port answers.
     */
    private fun listeningPort(): Int = ServerSocket(0).also { listeners += it }.localPort

    /**
     * Binds and closes at once, so nothing listens on the returned port.
     */
    private fun closedPort(): Int = ServerSocket(0).use { it.localPort }

    /**
     * Returns the guid the profile is stored under. A null port gives a profile the service
     * refuses to start.
     */
    private fun storeProfile(remarks: String, port: Int?, type: EConfigType = EConfigType.VLESS): String =
        MmkvManager.encodeServerConfig(
            "",
            ProfileItem(
                configType = type,
                remarks = remarks,
                server = "127.0.0.1",
                serverPort = port?.toString(),
                password = UUID.randomUUID().toString(),
                network = "ws",
                security = "tls",
                sni = "$remarks.example",
                path = "/ws",
            ),
        )

    /** Hands the intent V2RayServiceManager started to the service, as the system would. */
    private fun deliverStartedService() {
        // Takes the next started-service intent and asserts that it targets V2RayVpnService.
        val intent = shadowOf(app).nextStartedService
        assertEquals(V2RayVpnService::class.java.name, intent.component?.className)
        // The service is built and created only on the first delivery, and later intents reuse it.
        val controller = service ?: Robolectric.buildService(V2RayVpnService::class.java, intent).create()
        service = controller
        controller.withIntent(intent).startCommand(0, ++startId)
        // Runs what the service posted to the main thread, such as updates to the running
        // LiveData.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun coreOutbound(): JsonObject {
        // The !! fails the test if no core controller exists, meaning the core was not started.
        val config = JsonParser.parseString(V2RayServiceManager.coreController!!.configContent).asJsonObject
        // Every config checked here must keep its first inbound on port 10808.
        assertEquals(10808, config.getAsJsonArray("inbounds")[0].asJsonObject["port"].asInt)
        // The first outbound carries the selected profile's server.
        return config.getAsJsonArray("outbounds")[0].asJsonObject
    }

    private fun networkCallbacks() =
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).networkCallbacks

    @Test
    fun startRestartAndStopRunTheSelectedProfileInTheCore() {
        val firstPort = listeningPort()
        val first = storeProfile("first", firstPort)
        val second = storeProfile("second", listeningPort(), EConfigType.TROJAN)
        MmkvManager.setSelectServer(first)

        assertTrue(V2RayServiceManager.startVService(app))
        deliverStartedService()
        assertTrue(V2RayServiceManager.isRunning())
        assertEquals(true, V2RayServiceManager.running.value)
        val outbound = coreOutbound()
        assertEquals("vless", outbound["protocol"].asString)
        val server = outbound.getAsJsonObject("settings").getAsJsonArray("vnext")[0].asJsonObject
        assertEquals(firstPort, server["port"].asInt)
        val stream = outbound.getAsJsonObject("streamSettings")
        assertEquals("/ws", stream.getAsJsonObject("wsSettings")["path"].asString)
        assertEquals("first.example", stream.getAsJsonObject("tlsSettings")["serverName"].asString)
        // AutoSwitchRuntime started with the tunnel: it watches the network.
        assertEquals(1, networkCallbacks().size)

        // Restart also makes second the selected server. The callback count stays at one, so the
        // old callback is replaced rather than stacked.
        V2RayServiceManager.restartVService(app, second)
        deliverStartedService()
        assertEquals(second, MmkvManager.getSelectServer())
        assertTrue(V2RayServiceManager.isRunning())
        assertEquals("trojan", coreOutbound()["protocol"].asString)
        assertEquals(1, networkCallbacks().size)

        V2RayServiceManager.stopVService(app)
        deliverStartedService()
        assertFalse(V2RayServiceManager.isRunning())
        assertEquals(false, V2RayServiceManager.running.value)
        // Stopping unregisters the network callback.
        assertTrue(networkCallbacks().isEmpty())
    }

    @Test
    fun backgroundRecheckLeavesAnUnreachableSelectedServerForOneThatAnswers() {
        val dead = storeProfile("dead", closedPort())
        val live = storeProfile("live", listeningPort())
        MmkvManager.setSelectServer(dead)
        assertTrue(V2RayServiceManager.startVService(app))
        deliverStartedService()

        // Past the 15 min warm-up, the periodic recheck measures every server.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(16))
        // Runs the recheck directly instead of waiting for its schedule. The dead port refuses
        // connections and the live one answers.
        runBlocking { AutoSwitchRuntime.performBackgroundAutoRecheck() }
        assertEquals(live, MmkvManager.getSelectServer())
        // The switch restarts the service, so its intent is delivered and the core config must now
        // name live.
        deliverStartedService()
        assertEquals("live.example", coreOutbound().getAsJsonObject("streamSettings")
            .getAsJsonObject("tlsSettings")["serverName"].asString)
    }

    @Test
    fun startRefusesAMissingOrUnbuildableProfile() {
        // An unknown guid and a profile without a port both return false, no service intent is
        // sent, and nothing runs.
        assertFalse(V2RayServiceManager.startVService(app, "no-such-guid"))
        val noPort = storeProfile("no port", null)
        assertFalse(V2RayServiceManager.startVService(app, noPort))
        assertNull(shadowOf(app).nextStartedService)
        assertFalse(V2RayServiceManager.isRunning())
    }

    @Test
    fun outboundDelayIsMeasuredAgainstTheProfilesServer() {
        val open = storeProfile("open", listeningPort())
        val closed = storeProfile("closed", closedPort())
        // The dashboard's and AutoSwitchRuntime's ping: speed-test config, then measureOutboundDelayWithFallback.
        fun measure(guid: String) = runBlocking {
            // The second value of the pair is the delay in milliseconds, or -1 when the
            // measurement fails.
            AutoSwitchRuntime.measureConfigCandidate(app, ServersCache(guid, MmkvManager.decodeServerConfig(guid)!!)).second
        }
        // The open port gives a positive delay, and the closed port gives -1.
        assertTrue(measure(open) > 0L)
        assertEquals(-1L, measure(closed))
    }
}
