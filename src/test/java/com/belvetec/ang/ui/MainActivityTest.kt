package com.belvetec.ang.ui

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belvetec.ang.AppConfig
import com.belvetec.ang.R
import com.belvetec.ang.dto.MeResponse
import com.belvetec.ang.handler.AuthSessionManager
import com.belvetec.ang.handler.AuthStore
import com.belvetec.ang.handler.AutoSwitchRuntime
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.V2RayServiceManager
import com.belvetec.ang.service.V2RayVpnService
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

// The dashboard's jobs J7, J8, J9, J15 and J11's launch diagnostics against a MockWebServer answering
// as the backend; only this test makes an account paid.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "ru")
class MainActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val backend = MockWebServer()
    /**
     * Open sockets behind listening links; they are closed in tearDown so their ports are released
     * after each test.
     */
    private val listeners = mutableListOf<ServerSocket>()
    /**
     * Built on the first started-service intent and reused afterwards, so a later stop intent
     * reaches the same service instance that was started.
     */
    private var service: ServiceController<V2RayVpnService>? = null
    /**
     * Incremented before each onStartCommand, so every delivered intent gets its own start id,
     * starting at 1.
     */
    private var startId = 0
    /**
     * paid chooses the active_until date in /me and /subscriptions and the subscription status
     * ACTIVE or EXPIRED.
     */
    private var paid = true
    /**
     * Body of /vpn/subscription/raw: newline-separated links built by link().
     */
    private var links = ""
    /**
     * How many /me requests still get a 401. getAndDecrement returns the value before
     * decrementing, so set(1) fails only the first /me call; the second call sees 0 and is
     * answered normally.
     */
    private val unauthorizedMe = AtomicInteger(0)
    /**
     * When true, every request gets a 401 whatever its path.
     */
    private var unauthorized = false
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        backend.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The query string is dropped so that a path carrying parameters still matches its
                // case below.
                val path = request.path.orEmpty().substringBefore('?')
                // The || short-circuits, so while unauthorized is true the unauthorizedMe count is
                // not used up.
                if (unauthorized || (path == "/me" && unauthorizedMe.getAndDecrement() > 0)) {
                    return MockResponse().setResponseCode(401).setBody("""{"detail":"invalid token"}""")
                }
                // One date far ahead and one long past, so the account reads as active or expired
                // on any run date.
                val until = if (paid) "2099-01-01T00:00:00Z" else "2020-01-01T00:00:00Z"
                return when (path) {
                    "/me" -> MockResponse().setBody(
                        """{"email":"a@b.c","plan":"premium","active_until":"$until",""" +
                            """"subscription_url":"${backend.url("/sub")}","remnawave_user_id":"u1"}"""
                    )
                    "/sync/state" -> MockResponse().setBody("""{"profile_version":2,"config_version":3}""")
                    "/subscriptions" -> MockResponse().setBody(
                        """{"items":[{"id":"s1","name":"Премиум","status":"${if (paid) "ACTIVE" else "EXPIRED"}",""" +
                            """"active_until":"$until","is_primary":true}]}"""
                    )
                    "/vpn/subscription/raw" -> MockResponse().setBody(links)
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        // Started before backend.url() is read below and in the /me body.
        backend.start()
        AuthStore.backendUrl = backend.url("/").toString()
        // A stored session with token-1 makes hasSession() true at the start of every test, which
        // the 401 tests check against.
        AuthSessionManager.persistSession("token-1", MeResponse("a@b.c", "premium", "2099-01-01T00:00:00Z"), "email_password")
    }

    @After
    fun tearDown() {
        // A running service is stopped and its stop intent delivered before the backend and the
        // listening sockets are shut down.
        if (V2RayServiceManager.isRunning()) {
            V2RayServiceManager.stopVService(app)
            deliverStartedServices()
        }
        listeners.forEach { it.close() }
        backend.shutdown()
    }

    private fun link(name: String, listening: Boolean = true): String {
        // A listening link keeps its ServerSocket open so a connect succeeds; otherwise a free
        // port is taken and closed at once, so a connect to it is refused and its delay is stored
        // as -1.
        val port = if (listening) ServerSocket(0).also { listeners += it }.localPort else ServerSocket(0).use { it.localPort }
        // A random UUID per call makes every link distinct; the text after # becomes the server's
        // remarks, which names() reads back.
        return "vless://${UUID.randomUUID()}@127.0.0.1:$port?type=tcp&security=none#$name"
    }

    /** Hands each intent that started the VPN service to it, as the system would. */
    private fun deliverStartedServices() {
        // Only one intent is taken per call; waitFor calls this on every poll, so several queued
        // intents are delivered one poll at a time.
        val intent = shadowOf(app).nextStartedService ?: return
        val controller = service ?: Robolectric.buildService(V2RayVpnService::class.java, intent).create()
        service = controller
        controller.withIntent(intent).startCommand(0, ++startId)
    }

    /**
     * Each round delivers a pending service intent, advances the paused main looper by 20 ms so
     * posted and delayed tasks run, checks the condition, then sleeps 20 ms so background threads
     * get real time. After 30 s of wall time it fails, naming what it waited for.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000L
        while (System.currentTimeMillis() < end) {
            deliverStartedServices()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    /**
     * Stores the activity in the field that text(), names() and the waits read.
     */
    private fun open(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().also { activity = it }

    private fun openReady() {
        open()
        // accountReady alone is not enough, because the account choice may still be busy.
        waitFor("the account choice") { activity.accountReady && !activity.accountChoiceBusy }
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun names() = activity.mainViewModel.serversCache.map { it.profile.remarks }

    @Test
    fun openShowsThePaidAccountsServersAndTariff() {
        links = listOf(link("Alpha"), link("Beta")).joinToString("\n")
        openReady()
        assertEquals(listOf("Alpha", "Beta"), names())
        // Opening leaves auto mode on, with the first server shown as the selected one.
        assertEquals("Авто · Alpha", text(R.id.tv_selected_server))
        assertEquals("Премиум ▾", text(R.id.iv_tariff_summary_title))
    }

    @Test
    fun unpaidAccountEndsWithoutServersAndItsConnectInTheNoSubscriptionToast() {
        paid = false
        // A null prepare result means VPN permission is already granted, so the connect cannot
        // stop at a consent screen; only the subscription toast holds it back.
        ShadowVpnService.setPrepareResult(null)
        // Links are served even for the unpaid account; the test then checks that none of them
        // reach serversCache.
        links = link("Подписка истекла") + "\n" + link("Продлить в telegram @vpn_example_bot")
        open()
        waitFor("the no-subscription state") { text(R.id.tv_test_state) == "Нет активной подписки" }
        waitFor("the choice to end") { !activity.accountChoiceBusy }
        assertTrue(names().isEmpty())
        assertFalse(activity.accountReady)
        activity.findViewById<TextView>(R.id.btn_connect).performClick()
        waitFor("the toast") { ShadowToast.getTextOfLatestToast() == "Нет активной подписки. Откройте «Мой тариф»." }
        assertFalse(V2RayServiceManager.isRunning())
    }

    @Test
    fun connectPicksTheAnsweringServerStartsTheServiceAndDisconnectStopsIt() {
        // Alpha's port is closed and Beta's listens, so the connect has to end on Beta.
        links = listOf(link("Alpha", listening = false), link("Beta")).joinToString("\n")
        openReady()
        activity.findViewById<TextView>(R.id.btn_connect).performClick()
        // The prepare result is still unset here, so the connect starts the consent activity for a
        // result, which is read below.
        shadowOf(Looper.getMainLooper()).idle()
        // The system asks for the VPN permission first; once allowed, the connect starts again.
        val consent = shadowOf(activity).nextStartedActivityForResult
        ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        waitFor("connected") { text(R.id.tv_connection_status) == "Подключено" }
        assertTrue(V2RayServiceManager.isRunning())
        val beta = activity.mainViewModel.serversCache.first { it.profile.remarks == "Beta" }.guid
        assertEquals(beta, MmkvManager.getSelectServer())
        assertEquals("Авто · Beta", text(R.id.tv_selected_server))
        assertEquals("Отключить", text(R.id.btn_connect))

        activity.findViewById<TextView>(R.id.btn_connect).performClick()
        waitFor("disconnected") { text(R.id.tv_connection_status) == "Не подключено" }
        assertFalse(V2RayServiceManager.isRunning())
    }

    @Test
    fun selectorRefreshesPingsEveryRowAndChoosingARowSelectsThatServer() {
        // Beta's port is closed here, so its ping stores -1 and its row shows the no-answer text.
        links = listOf(link("Alpha"), link("Beta", listening = false)).joinToString("\n")
        openReady()
        activity.findViewById<View>(R.id.layout_selected_server).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        val rows = sheet.findViewById<RecyclerView>(R.id.recycler_configs)
        // Children 1 and 2 hold Alpha and Beta; child 0 is another row, as a childCount of 3 for
        // two servers shows.
        fun ping(row: Int) = rows.getChildAt(row).findViewById<TextView>(R.id.tv_ping).text.toString()
        sheet.findViewById<TextView>(R.id.btn_refresh_configs).performClick()
        waitFor("the refresh") { !activity.configSelectorRefreshInProgress }
        assertEquals("Конфигурации обновлены", ShadowToast.getTextOfLatestToast())
        sheet.findViewById<TextView>(R.id.btn_ping_configs).performClick()
        waitFor("a ping on every row") { activity.configSelectorPingingIds.isEmpty() && rows.childCount == 3 && ping(2).isNotEmpty() }
        val (alpha, beta) = activity.mainViewModel.serversCache.map { it.guid }
        // The delay is the connect time rounded up to whole milliseconds with a floor of 1, so
        // even a loopback connect stores at least 1.
        val alphaDelay = MmkvManager.decodeServerTestDelayMillis(alpha)!!
        assertTrue(alphaDelay > 0L)
        assertEquals("$alphaDelay мс", ping(1))
        assertEquals(-1L, MmkvManager.decodeServerTestDelayMillis(beta))
        assertEquals("нет ответа", ping(2))

        // A refresh keeps the unchanged servers and their stored pings.
        sheet.findViewById<TextView>(R.id.btn_refresh_configs).performClick()
        waitFor("the second refresh") { !activity.configSelectorRefreshInProgress }
        // Same guids in the same order, so the second refresh kept both servers and did not
        // recreate them.
        assertEquals(listOf(alpha, beta), activity.mainViewModel.serversCache.map { it.guid })
        assertEquals(listOf("$alphaDelay мс", "нет ответа"), listOf(ping(1), ping(2)))

        // Picking a row directly turns auto mode off, so the shown name loses its auto prefix.
        rows.getChildAt(2).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(beta, MmkvManager.getSelectServer())
        assertFalse(activity.isAutoModeEnabled())
        assertEquals("Beta", text(R.id.tv_selected_server))
    }

    @Test
    fun launchDiagnosticsSharesOnlyTheMarkersOfTheAppsOwnLog() {
        links = link("Alpha")
        openReady()
        // The chooser wraps a share intent whose EXTRA_STREAM uri ends in the name of a file in
        // the cache dir, which is read back below.
        activity.findViewById<View>(R.id.btn_profile_diagnostics).performClick()
        waitFor("the share chooser") { shadowOf(activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val stream = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        val lines = File(app.cacheDir, stream.lastPathSegment!!).readLines()
        // The message lists every line, so a missing marker shows what was written instead.
        assertTrue(lines.toString(), "AUTH_SUB_FETCH_OK" in lines)
        // No shared line may contain byte counts or the AppConfig.TAG log tag.
        assertTrue(lines.none { "bytes=" in it || AppConfig.TAG in it })
    }

    @Test
    fun importWarmsUpThePingsAndABackgroundSwitchMovesTheDashboardToItsTarget() {
        links = listOf(link("Alpha"), link("Beta", listening = false)).joinToString("\n")
        openReady()
        waitFor("the background warmup") { activity.lastWarmupSignature != null }
        val (alpha, beta) = activity.mainViewModel.serversCache
        assertTrue(MmkvManager.decodeServerTestDelayMillis(alpha.guid)!! > 0L)
        assertEquals(-1L, MmkvManager.decodeServerTestDelayMillis(beta.guid))

        // AutoSwitchRuntime hands a confirmed switch to the shown dashboard.
        MmkvManager.setSelectServer(beta.guid)
        // Beta is selected first so the switch has a server to move away from; afterwards Alpha is
        // selected, the status text shows the confirmation's 20 as milliseconds, and a start
        // intent for V2RayVpnService is queued.
        AutoSwitchRuntime.switchHandler!!(alpha, beta, AutoSwitchRuntime.AutoSwitchConfirmation(beta, alpha, 1500L, 20L))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(alpha.guid, MmkvManager.getSelectServer())
        assertEquals("Переключаемся с «Beta» на «Alpha» (20 мс)", text(R.id.tv_test_state))
        assertEquals(V2RayVpnService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test
    fun a401DuringSyncIsRevalidatedAndThenSignsOutToAuthActivity() {
        unauthorized = true
        open()
        // With every request answered 401, the recheck fails too, so the session is cleared and
        // AuthActivity is started.
        waitFor("the logout") { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(AuthActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertFalse(AuthSessionManager.hasSession())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun a401TheRevalidationDoesNotRepeatKeepsTheSession() {
        links = link("Alpha")
        // Only the first /me gets a 401; the recheck's /me succeeds, so no sign-out follows.
        unauthorizedMe.set(1)
        open()
        // A request count of 2 or more means the failed /me and at least one further request
        // reached the server.
        waitFor("the revalidation") { backend.requestCount >= 2 && !activity.authSessionRevalidationInProgress }
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(activity).peekNextStartedActivity())
        assertTrue(AuthSessionManager.hasSession())
    }
}
