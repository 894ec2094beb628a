/*
 * The dashboard screen. On each resume it refreshes the signed-in profile and imports the
 * subscription, then runs the account choice. A connect goes through VpnStartupCoordinator in
 * three steps: prepare the account, request a start, and wait until the tunnel answers. The start
 * request handles VPN consent and builds a candidate queue, either from measured auto-mode servers
 * or from the manually selected one. In auto mode, a start that does not answer falls back to the
 * next candidate. Server selection and measured delays are stored through MmkvManager and re-read
 * on every render, and public flags on the activity are shared with its extension functions to
 * keep connects, pings, refreshes and revalidations from overlapping.
 */
package com.belvetec.ang.ui

import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.annotation.StringRes
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.belvetec.ang.AppConfig
import com.belvetec.ang.R
import com.belvetec.ang.databinding.BottomSheetConfigSelectorBinding
import com.belvetec.ang.dto.ConfigStateResponse
import com.belvetec.ang.dto.ServersCache
import com.belvetec.ang.handler.AccountPreparation
import com.belvetec.ang.handler.AuthApiClient
import com.belvetec.ang.handler.AuthSessionManager
import com.belvetec.ang.handler.AuthStore
import com.belvetec.ang.handler.AuthSubscriptionImporter
import com.belvetec.ang.handler.AutoSwitchRuntime
import com.belvetec.ang.handler.FastCandidateSelector
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.StartRequestGate
import com.belvetec.ang.handler.V2RayNativeManager
import com.belvetec.ang.handler.V2RayServiceManager
import com.belvetec.ang.handler.VpnStartupCoordinator
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The dashboard: account load, connect / disconnect, the server selector and session expiry. Its
 * drawers and config actions live in MainActivityDrawers.kt and MainActivityConfigActions.kt; the
 * remaining steps are the extension pieces beside this file.
 */
class MainActivity : BaseActivity() {

    internal typealias PingDiagnostics = AutoSwitchRuntime.PingDiagnostics
    internal typealias AutoSwitchConfirmation = AutoSwitchRuntime.AutoSwitchConfirmation

    data class TariffPurchaseOption(val title: String, val days: Int?, val amountValue: String)
    data class WhitelistPurchaseOption(val title: String, val trafficBytes: Long, val amountValue: String)

    val mainViewModel: MainViewModel by viewModels()
    val authApi = AuthApiClient()

    /**
     * Incremented once per auto selection. The value in force when a run starts is passed with
     * each of that run's progress updates.
     */
    var autoSelectionGeneration = 0
    var autoSelectionRunning = false
    /**
     * True from connectVpn until its job ends. It blocks a second connect and turns the connect
     * button into a disconnect.
     */
    var isVpnConnecting = false
    var configSelectorRefreshInProgress = false
    /**
     * Guids whose selector ping is still pending. A non-empty set means a ping run is active and
     * both sheet buttons are disabled.
     */
    val configSelectorPingingIds = mutableSetOf<String>()
    var authSessionRevalidationInProgress = false
    /**
     * applyWhitelistState drops any result fetched for a revision other than this one.
     */
    var accountRevision = 0L
    var lastWhitelistState: ConfigStateResponse? = null
    var accountReady = false
    var accountChoiceBusy = false
    var authSubscriptionRefreshTriggered = false
    var lastWarmupSignature: Int? = null
    var lastWarmupAtMs = 0L
    var backgroundWarmupJob: Job? = null

    private var accountLoadJob: Job? = null
    private var connectJob: Job? = null
    /**
     * Touched only through the two lambdas handed to startRequestGate.
     */
    private var startRequestId = ""
    /**
     * requestVpnStart takes a request from next() and goes on only while accepts(request) holds.
     * disconnectVpn also calls next(), so a request taken earlier stops passing.
     */
    private val startRequestGate = StartRequestGate({ startRequestId }, { startRequestId = it })
    /**
     * Non-null only while the selector sheet is shown. Dismissing clears it, so
     * refreshConfigSelectorSheet and updateConfigSelectorActionState then do nothing.
     */
    private var configSelector: Pair<BottomSheetConfigSelectorBinding, DashboardConfigSelectorAdapter>? = null

    // After the user allows the VPN, the connect starts again.
    private val vpnConsent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // The earlier attempt stopped when requestVpnStart launched this consent screen and
        // returned false.
        if (it.resultCode == RESULT_OK) connectVpn()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a session, openAuth finishes the activity before any view is set, so the rest of
        // onCreate is skipped.
        if (!AuthSessionManager.hasSession()) {
            openAuth()
            return
        }
        setContentView(R.layout.activity_main)
        setupDashboardDrawers()
        setupConfigActions()
        findViewById<View>(R.id.btn_connect).setOnClickListener {
            // The same button connects or disconnects; a connect still in progress counts as
            // active and gets cancelled.
            if (isVpnConnecting || vpnIsRunning()) disconnectVpn() else connectVpn()
        }
        findViewById<View>(R.id.layout_selected_server).setOnClickListener { showConfigSelector() }
        // Re-renders on each running change posted by the service callbacks.
        mainViewModel.isRunning.observe(this) { renderConnectionState() }
        mainViewModel.reloadServerList()
        renderSelectedServer()
        renderConnectionState()
    }

    override fun onStart() {
        super.onStart()
        // The handler is installed only between onStart and onStop, so background auto-switches
        // act only while the screen is visible. Each switch runs on lifecycleScope.
        AutoSwitchRuntime.switchHandler = { target, current, confirmation ->
            lifecycleScope.launch(block = PerformBackgroundAutoRecheckAction(target, this, current, confirmation))
        }
    }

    override fun onStop() {
        AutoSwitchRuntime.switchHandler = null
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // A resume while a load is still active starts no second one.
        if (isFinishing || accountLoadJob?.isActive == true) return
        accountLoadJob = lifecycleScope.launch {
            // A failed refresh skips the account choice; the next resume tries both again.
            if (!refreshProfileSync()) return@launch
            // Until an account choice succeeds, every return to the dashboard tries it again.
            if (!authSubscriptionRefreshTriggered) {
                authSubscriptionRefreshTriggered = true
                runAccountChoice()
            }
        }
    }

    /**
     * On the IO dispatcher it fetches the profile and sync state, persists the session and both
     * versions, and imports the subscription. Any failure other than cancellation is handed to
     * RefreshProfileSyncFailure on Main and returns false; success passes the imported count to
     * RefreshProfileSyncSuccess.
     */
    private suspend fun refreshProfileSync(): Boolean {
        var importedConfigs = 0
        try {
            withContext(Dispatchers.IO) {
                // A missing token is sent as an empty string; the request then fails and goes to
                // the failure path.
                val token = AuthStore.authToken.orEmpty()
                val me = authApi.me(token)
                val state = authApi.syncState(token)
                AuthSessionManager.persistSession(token, me, AuthStore.lastFlow.orEmpty())
                AuthStore.setProfileVersion(state.profileVersion)
                AuthStore.setConfigVersion(state.configVersion)
                importedConfigs =
                    AuthSubscriptionImporter.importAuthenticatedSubscription(me.subscriptionUrl.orEmpty(), this@MainActivity)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown, so leaving the screen ends the load without reporting a
            // failure.
            throw e
        } catch (e: Exception) {
            withContext(Dispatchers.Main, RefreshProfileSyncFailure(this, e))
            return false
        }
        withContext(Dispatchers.Main, RefreshProfileSyncSuccess(importedConfigs, this))
        return true
    }

    private suspend fun runAccountChoice() {
        // AccountPreparation reads this flag through its busy lambda while a choice runs.
        // AccountChoiceFinish runs on every exit, cancellation included.
        accountChoiceBusy = true
        try {
            AccountChoiceJob(this, null).execute()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AccountChoiceFailure(this, e).execute()
        } finally {
            AccountChoiceFinish(this).execute()
        }
    }

    private fun connectVpn() {
        if (isVpnConnecting) return
        isVpnConnecting = true
        // Pending background measurements are cancelled so they don't compete with the connect.
        backgroundWarmupJob?.cancel()
        renderConnectionState()
        // Candidates left to try when the started one does not come up (auto mode).
        val fallback = ArrayDeque<ServersCache>()
        connectJob = lifecycleScope.launch {
            val outcome = try {
                // The deque is shared by the requestStart and awaitStarted steps: what
                // requestVpnStart leaves unused, awaitVpnStarted can still try.
                VpnStartupCoordinator().connect(
                    prepareAccount = {
                        AccountPreparation().ensureReady(
                            busy = { accountChoiceBusy },
                            ready = { accountReady },
                            usable = { AuthSessionManager.hasSession() },
                            hasConfigs = { mainViewModel.serversCache.isNotEmpty() },
                            refresh = { runAccountChoice() },
                        )
                    },
                    requestStart = { requestVpnStart(fallback) },
                    awaitStarted = { awaitVpnStarted(fallback) },
                )
            } finally {
                // This runs even when disconnectVpn cancels the job, so the button and status
                // never stay in the connecting state.
                isVpnConnecting = false
                autoSelectionRunning = false
                renderConnectionState()
            }
            Log.i(AppConfig.TAG, "VPN_CONNECT outcome=$outcome")
            // Reached only when the job was not cancelled, because cancellation escapes the try.
            when (outcome) {
                VpnStartupCoordinator.Outcome.CONNECTED -> {
                    // Kept in the companion, so it outlives this activity instance, and the next
                    // auto selection measures this server first.
                    lastWorkingGuid = MmkvManager.getSelectServer()
                    renderSelectedServer()
                }
                VpnStartupCoordinator.Outcome.ACCOUNT_UNAVAILABLE -> toastNoActiveSubscription()
                VpnStartupCoordinator.Outcome.START_REJECTED -> Unit
                else -> {
                    // Any other outcome stops a half-started service before the failure is shown.
                    stopVpnIfRunning()
                    toast(R.string.main_connect_failed)
                }
            }
        }
    }

    private fun disconnectVpn() {
        // A connect still under way is no longer accepted.
        startRequestGate.next()
        // Cancelling first keeps the connect job from starting another candidate after the stop.
        connectJob?.cancel()
        stopVpnIfRunning()
    }

    private suspend fun requestVpnStart(fallback: ArrayDeque<ServersCache>): Boolean {
        // The request is taken before any waiting. selectAutoCandidates can suspend for a long
        // time, and a disconnect in that window makes accepts fail below.
        val request = startRequestGate.next()
        // A non-null intent means the user must first allow the VPN; vpnConsent reconnects after
        // approval.
        VpnService.prepare(this)?.let {
            vpnConsent.launch(it)
            return false
        }
        if (isAutoModeEnabled()) {
            fallback.addAll(selectAutoCandidates())
        } else {
            // Manual mode tries only the stored selection, and only if it is still in the cache;
            // otherwise the queue stays empty and main_no_server is shown.
            mainViewModel.serversCache.firstOrNull { it.guid == MmkvManager.getSelectServer() }?.let { fallback.add(it) }
        }
        if (!startRequestGate.accepts(request)) return false
        // A start call that fails moves straight on to the next candidate without waiting.
        while (fallback.isNotEmpty()) {
            if (startCandidate(fallback.removeFirst())) return true
        }
        toast(if (isAutoModeEnabled()) R.string.main_no_servers_responded else R.string.main_no_server)
        return false
    }

    private fun startCandidate(server: ServersCache): Boolean {
        // The selection is stored before the start, because the VPN service reads the server to
        // run from getSelectServer.
        MmkvManager.setSelectServer(server.guid)
        renderSelectedServer()
        return V2RayServiceManager.startVService(this, server.guid)
    }

    private suspend fun awaitVpnStarted(fallback: ArrayDeque<ServersCache>): Boolean {
        // Each wait is capped by awaitVpnStartOutcome: 120 s in auto mode, 25 s otherwise.
        while (!awaitVpnStartOutcome()) {
            if (!isAutoModeEnabled()) return false
            // The old tunnel is fully stopped before the next candidate starts.
            stopVpnIfRunning()
            waitForVpnStop()
            // Candidates whose start call fails are skipped. An empty queue ends the connect with
            // false.
            do {
                val next = fallback.removeFirstOrNull() ?: return false
            } while (!startCandidate(next))
        }
        return true
    }

    /**
     * Measures the auto pool (the last working server first) and returns the servers that answered,
     * fastest first. When none answers the fast pass, all are measured once more in full.
     */
    private suspend fun selectAutoCandidates(): List<ServersCache> {
        // Pre-increment, so the first run gets 1 and measureAutoSelectionCandidates reads the same
        // value.
        val runId = ++autoSelectionGeneration
        autoSelectionRunning = true
        showStartupConfigsHint()
        val base = getBaseAutoCandidatePool(mainViewModel.serversCache.toList())
            .sortedWith(LastWorkingFirstComparator(lastWorkingGuid))
        val diagnostics = PingDiagnostics("connect_autoselect")
        // Only the second part of the pair, the (guid, delay) list, is used here.
        var measured = measureAutoSelectionCandidates(base, keepFastestOnly = true, diagnostics = diagnostics).second
        // A delay above 0 means the server answered; 0 or less is a failure. Example: [(a, 0), (b,
        // -1)] triggers the full pass.
        if (measured.none { it.second > 0L }) {
            applyAutoSelectionStage(runId, getString(R.string.startup_configs))
            measured = measureAutoSelectionCandidates(base, keepFastestOnly = false, diagnostics = diagnostics).second
        }
        diagnostics.log()
        // Failures are stored too, so the selector shows them as failed pings.
        measured.forEach { (guid, delay) -> MmkvManager.encodeServerTestDelayMillis(guid, delay) }
        // Each ranked guid is mapped back to its entry in base; a guid not found there is dropped.
        val ranked = measured.filter { it.second > 0L }
            .sortedWith(RankAutoConfigsComparator<Long>())
            .mapNotNull { (guid, _) -> base.firstOrNull { it.guid == guid } }
        if (ranked.isNotEmpty()) {
            showSuitableFoundHint()
            showAutoConnectingSelectedHint()
        }
        // Not reached if measuring throws; connectVpn's finally clears the flag in that case.
        autoSelectionRunning = false
        return ranked
    }

    internal suspend fun measureAutoSelectionCandidates(
        base: List<ServersCache>,
        keepFastestOnly: Boolean,
        diagnostics: PingDiagnostics,
    ): Pair<List<ServersCache>, List<Pair<String, Long>>> {
        // The current generation is captured, not incremented; selectAutoCandidates has already
        // advanced it.
        val runId = autoSelectionGeneration
        val label = getString(R.string.main_servers_label)
        val measured = if (keepFastestOnly) {
            // Stops soon after a server answers fast enough; the ones still measuring are dropped.
            val completed = AtomicInteger(0)
            // completed is shared by the concurrent measurements, so progress counts finished
            // servers out of base.size.
            FastCandidateSelector.measure(base) { server ->
                measureCandidateItem(
                    AUTO_ITEM_TIMEOUT_MS, server, diagnostics, null,
                    { done, total, _ -> applyAutoSelectionProgress(runId, label, done, total) },
                    completed, base.size, label,
                ).second
            }.map { (server, delay) -> server.guid to delay }
        } else {
            warmupConfigCandidates(base, diagnostics, { done, total, progressLabel ->
                applyAutoSelectionProgress(runId, progressLabel, done, total)
            }, label)
        }
        // The first list holds the base entries that got a measurement, in base order.
        return base.filter { server -> measured.any { it.first == server.guid } } to measured
    }

    /**
     * filterConfigSelectorServers is an AutoSwitchRuntime extension, reachable through with. The
     * pool is that filtered list narrowed to auto-selectable configs.
     */
    fun getBaseAutoCandidatePool(list: List<ServersCache>): List<ServersCache> =
        with(AutoSwitchRuntime) { list.filterConfigSelectorServers().filter { isAutoSelectableConfig(it) } }

    suspend fun measureConfigCandidate(server: ServersCache): Pair<String, Long> = withContext(Dispatchers.IO) {
        // The core environment is initialized before measuring, on the IO dispatcher.
        V2RayNativeManager.initCoreEnv(this@MainActivity)
        AutoSwitchRuntime.measureConfigCandidate(this@MainActivity, server)
    }

    /**
     * Waits for the service to run, then checks that the selected server answers.
     */
    suspend fun probeVpnTunnelOutcome(): Boolean {
        // Polls every 100 ms with no limit of its own; the timeout in awaitVpnStartOutcome bounds
        // it.
        while (!vpnIsRunning()) {
            delay(100L)
        }
        val guid = MmkvManager.getSelectServer().orEmpty()
        val profile = MmkvManager.decodeServerConfig(guid) ?: return false
        // The tunnel counts as up only if the selected server answers with a delay above 0. A
        // missing profile fails at once.
        return measureConfigCandidate(ServersCache(guid, profile)).second > 0L
    }

    fun vpnIsRunning(): Boolean = V2RayServiceManager.isRunning()

    fun restartV2Ray() {
        V2RayServiceManager.restartVService(this, MmkvManager.getSelectServer().orEmpty())
    }

    /**
     * Auto mode is on by default when the setting was never stored.
     */
    fun isAutoModeEnabled(): Boolean = MmkvManager.decodeSettingsBool(PREF_AUTO_MODE_ENABLED, true)

    fun scheduleBackgroundWarmup(reason: String, force: Boolean) {
        // A new schedule replaces a pending one. The warmup starts after a 1.5 s delay.
        backgroundWarmupJob?.cancel()
        backgroundWarmupJob = lifecycleScope.launch {
            runBackgroundWarmup(BACKGROUND_WARMUP_DELAY_MS, force, reason)
        }
    }

    private fun renderConnectionState() {
        // A null value before the first post counts as not running.
        val running = mainViewModel.isRunning.value == true
        findViewById<TextView>(R.id.tv_connection_status).setText(
            when {
                // Connecting takes precedence over connected, so a restart in progress shows as
                // connecting.
                isVpnConnecting -> R.string.main_status_connecting
                running -> R.string.main_status_connected
                else -> R.string.main_status_disconnected
            }
        )
        findViewById<TextView>(R.id.btn_connect).setText(
            if (running || isVpnConnecting) R.string.main_disconnect else R.string.main_connect
        )
        findViewById<View>(R.id.tv_connecting_hint).visibility = if (isVpnConnecting) View.VISIBLE else View.GONE
    }

    fun renderSelectedServer() {
        val selected = mainViewModel.serversCache.firstOrNull { it.guid == MmkvManager.getSelectServer() }
        // Whitespace in remarks is normalized. With no matching server, main_no_server is shown
        // instead.
        val name = selected?.let { normalizeServerDisplayName(it.profile.remarks) } ?: getString(R.string.main_no_server)
        findViewById<TextView>(R.id.tv_selected_server).text =
            if (isAutoModeEnabled()) getString(R.string.main_auto_server, name) else name
        findViewById<TextView>(R.id.tv_selected_ping).text =
            pingText(selected?.let { MmkvManager.decodeServerTestDelayMillis(it.guid) })
    }

    fun reloadServerViews() {
        mainViewModel.reloadServerList()
        renderSelectedServer()
        refreshConfigSelectorSheet()
    }

    /**
     * Collapses every run of whitespace: "  Fast   EU\n1 " gives "Fast EU 1".
     */
    fun normalizeServerDisplayName(remarks: String): String = remarks.trim().replace(Regex("\\s+"), " ")

    /**
     * Zero or a negative delay reads as a failed ping.
     */
    private fun pingText(delay: Long?): String = when {
        delay == null -> ""
        delay > 0L -> getString(R.string.dashboard_ping_ms, delay)
        else -> getString(R.string.main_ping_failed)
    }

    fun setTestState(text: String) {
        findViewById<TextView>(R.id.tv_test_state).text = text
    }

    fun setConnectingHint(text: String) {
        findViewById<TextView>(R.id.tv_connecting_hint).text = text
    }

    fun formatConnectingMeasurementHint(label: String, current: Int, total: Int): String =
        getString(R.string.dashboard_checking_progress, label, current, total)

    private fun showConfigSelector() {
        val binding = BottomSheetConfigSelectorBinding.inflate(layoutInflater)
        val dialog = BottomSheetDialog(this)
        val adapter = DashboardConfigSelectorAdapter { item ->
            chooseConfig(item)
            dialog.dismiss()
        }
        binding.recyclerConfigs.layoutManager = LinearLayoutManager(this)
        binding.recyclerConfigs.adapter = adapter
        binding.btnPingConfigs.setOnClickListener { pingConfigSelector() }
        binding.btnRefreshConfigs.setOnClickListener { forceRefreshConfigs() }
        dialog.setContentView(binding.root)
        // Clearing the pair on dismiss turns later refresh calls into no-ops.
        dialog.setOnDismissListener { configSelector = null }
        configSelector = binding to adapter
        refreshConfigSelectorSheet()
        updateConfigSelectorActionState()
        dialog.show()
    }

    private fun selectorServers(): List<ServersCache> =
        with(AutoSwitchRuntime) { mainViewModel.serversCache.filterConfigSelectorServers() }

    fun refreshConfigSelectorSheet() {
        val adapter = configSelector?.second ?: return
        val auto = isAutoModeEnabled()
        val selected = MmkvManager.getSelectServer()
        // The auto item always comes first. Server rows are marked selected only while auto mode
        // is off.
        val autoItem = DashboardConfigSelectorItem(
            id = AUTO_ITEM_ID,
            title = getString(R.string.main_auto_title),
            description = getString(R.string.main_auto_description),
            selected = auto,
            isAuto = true,
        )
        adapter.submitList(listOf(autoItem) + selectorServers().map { server ->
            val delay = MmkvManager.decodeServerTestDelayMillis(server.guid)
            DashboardConfigSelectorItem(
                id = server.guid,
                title = normalizeServerDisplayName(server.profile.remarks),
                pingText = pingText(delay),
                pingMillis = delay ?: 0L,
                isPinging = server.guid in configSelectorPingingIds,
                selected = !auto && server.guid == selected,
            )
        })
    }

    fun updateConfigSelectorActionState() {
        val binding = configSelector?.first ?: return
        val pinging = configSelectorPingingIds.isNotEmpty()
        binding.progressPingConfigs.visibility = if (pinging) View.VISIBLE else View.GONE
        binding.progressRefreshConfigs.visibility = if (configSelectorRefreshInProgress) View.VISIBLE else View.GONE
        // Both buttons stay disabled while either a ping or a refresh runs.
        binding.btnPingConfigs.isEnabled = !pinging && !configSelectorRefreshInProgress
        binding.btnRefreshConfigs.isEnabled = !pinging && !configSelectorRefreshInProgress
    }

    private fun chooseConfig(item: DashboardConfigSelectorItem) {
        // Choosing auto leaves the previously stored server untouched.
        MmkvManager.encodeSettings(PREF_AUTO_MODE_ENABLED, item.isAuto)
        if (!item.isAuto) {
            MmkvManager.setSelectServer(item.id)
        }
        renderSelectedServer()
        // A running VPN moves to the chosen server at once.
        if (!item.isAuto && vpnIsRunning()) {
            restartV2Ray()
        }
    }

    private fun pingConfigSelector() {
        val servers = selectorServers()
        // An empty list or a ping run still in progress makes this a no-op.
        if (servers.isEmpty() || configSelectorPingingIds.isNotEmpty()) return
        // Every guid is marked before measuring starts; measuredPingUpdate re-enables the buttons
        // once the set is empty.
        configSelectorPingingIds.addAll(servers.map { it.guid })
        refreshConfigSelectorSheet()
        updateConfigSelectorActionState()
        val diagnostics = PingDiagnostics("config_selector_ping")
        lifecycleScope.launch {
            try {
                // coroutineScope waits for every measurement the block starts. The diagnostics are
                // logged in the finally, even on cancellation.
                coroutineScope(
                    MeasureConfigCandidatesCoroutine(
                        servers = servers,
                        itemTimeoutMs = CONFIG_PING_TIMEOUT_MS,
                        activity = this@MainActivity,
                        diagnostics = diagnostics,
                        onResult = { guid, delay -> pingConfigSelectorMeasured(guid, delay) },
                        onProgressChanged = { _, _, text -> setTestState(text.orEmpty()) },
                        label = getString(R.string.main_servers_label),
                    )
                )
            } finally {
                diagnostics.log()
            }
        }
    }

    fun measuredPingUpdate(guid: String, delay: Long) {
        finishConfigSelectorPing(guid, delay)
        if (configSelectorPingingIds.isEmpty()) {
            updateConfigSelectorActionState()
        }
    }

    private fun forceRefreshConfigs() {
        // Only one refresh runs at a time; forceRefreshEnd in the finally is the only way this
        // guard resets.
        if (configSelectorRefreshInProgress) return
        configSelectorRefreshInProgress = true
        updateConfigSelectorActionState()
        showStartupConfigsHint()
        lifecycleScope.launch {
            try {
                val me = authApi.me(AuthStore.authToken.orEmpty())
                forceRefreshSubscriptionDone(
                    AuthSubscriptionImporter.importAuthenticatedSubscription(me.subscriptionUrl.orEmpty(), this@MainActivity)
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                forceRefreshFailed(e)
            } finally {
                forceRefreshEnd()
            }
        }
    }

    /**
     * AuthApiClient reports a non-2xx answer as "HTTP <code>: <body>".
     */
    fun isUnauthorized(e: Exception): Boolean = e.message.orEmpty().startsWith("HTTP 401")

    /**
     * A 401 is checked once more with a fresh profile request; only a second 401 signs out.
     */
    fun handleUnauthorizedSession(tag: String, e: Exception) {
        if (!isUnauthorized(e)) {
            Log.w(AppConfig.TAG, "SESSION $tag failed; type=${e.javaClass.simpleName}")
            return
        }
        // Only one revalidation runs at a time. Further 401s during it are ignored.
        if (authSessionRevalidationInProgress) return
        authSessionRevalidationInProgress = true
        lifecycleScope.launch {
            try {
                // A successful request, or an error other than 401, keeps the session.
                authApi.me(AuthStore.authToken.orEmpty())
            } catch (ce: CancellationException) {
                throw ce
            } catch (re: Exception) {
                if (isUnauthorized(re)) unauthorizedLogout()
            } finally {
                unauthorizedRevalidationEnd()
            }
        }
    }

    fun performUnauthorizedLogout() {
        // The session is cleared first, then the VPN is stopped and the sign-in screen opened.
        AuthSessionManager.clear()
        stopVpnIfRunning()
        openAuth()
    }

    private fun openAuth() {
        startActivity(
            Intent(this, AuthActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
        finish()
    }

    fun showLoading() {
        findViewById<View>(R.id.progress_loading).visibility = View.VISIBLE
    }

    fun hideLoading() {
        findViewById<View>(R.id.progress_loading).visibility = View.GONE
    }

    fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    fun toast(@StringRes resId: Int) {
        toast(getString(resId))
    }

    fun toastError(@StringRes resId: Int) {
        Toast.makeText(this, resId, Toast.LENGTH_LONG).show()
    }

    companion object {
        private const val PREF_AUTO_MODE_ENABLED = "pref_oblako_auto_mode_enabled"
        private const val AUTO_ITEM_ID = "auto"
        /**
         * Per-server limit for each auto-selection measurement. CONFIG_PING_TIMEOUT_MS sets the
         * same 10 s limit for selector pings.
         */
        private const val AUTO_ITEM_TIMEOUT_MS = 10_000L
        private const val CONFIG_PING_TIMEOUT_MS = 10_000L
        private const val BACKGROUND_WARMUP_DELAY_MS = 1_500L

        // The server that last connected in auto mode; the next selection measures it first.
        private var lastWorkingGuid: String? = null

        /**
         * After this, the next auto selection has no server to measure first.
         */
        fun resetAutoSelectionSession() {
            lastWorkingGuid = null
        }
    }
}
