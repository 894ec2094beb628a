/*
 * Runs an automatic server re-selection loop while the VPN service is up. A periodic coroutine and
 * a network-change listener both lead into performBackgroundAutoRecheck. That method checks uptime
 * and cooldowns, measures the stored servers, picks the fastest acceptable one, re-measures it
 * against the current server after a short pause, and then selects it and hands off to
 * switchHandler or restarts the service. State is split between in-memory fields (scope, jobs,
 * start time, miss counter, interval) and persisted settings (enable flag, switch and
 * network-change times, pending target, ban map). start must run first so appContext is set. After
 * every switch the target is stored as pending, checked about 30 seconds later, and banned for an
 * hour if it does not answer.
 */
package com.belvetec.ang.handler

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.util.Log
import com.belvetec.ang.dto.ServersCache
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.util.JsonUtil
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Process-wide singleton: its fields live as long as the process, and start resets only the uptime
 * stamp, miss counter and interval, not the persisted settings.
 */
object AutoSwitchRuntime {
    /**
     * Keys read and written through MmkvManager, so the last switch time, pending target and ban
     * map survive process restarts; auto mode counts as enabled when its key is absent.
     */
    private const val PREF_AUTO_MODE_ENABLED = "pref_oblako_auto_mode_enabled"
    private const val PREF_AUTO_LAST_SWITCH_AT = "pref_oblako_auto_last_switch_at"
    private const val PREF_AUTO_LAST_NETWORK_CHANGE_AT = "pref_oblako_auto_last_network_change_at"
    private const val PREF_AUTO_PENDING_TARGET = "pref_oblako_auto_pending_target"
    private const val PREF_AUTO_BAD_CANDIDATES = "pref_oblako_auto_bad_candidates"

    /**
     * Timing limits in milliseconds: 15 min uptime before any switch, a recheck interval growing
     * 30 to 45 to 60 min with misses, 30 min between switches, 60 s after a transport change, 5 s
     * before confirming, 30 s before verifying a new server, and a one-hour ban.
     */
    private const val AUTO_MIN_UPTIME_MS = 15 * 60 * 1000L
    private const val AUTO_BASE_RECHECK_MS = 30 * 60 * 1000L
    private const val AUTO_RECHECK_BACKOFF_MEDIUM_MS = 45 * 60 * 1000L
    private const val AUTO_RECHECK_BACKOFF_HIGH_MS = 60 * 60 * 1000L
    private const val AUTO_RECHECK_SWITCH_COOLDOWN_MS = 30 * 60 * 1000L
    private const val AUTO_NETWORK_CHANGE_COOLDOWN_MS = 60 * 1000L
    private const val AUTO_RECHECK_CONFIRM_DELAY_MS = 5_000L
    private const val AUTO_PENDING_VERIFY_MS = 30_000L
    private const val AUTO_BAD_CANDIDATE_BAN_MS = 60 * 60 * 1000L
    private const val AUTO_PING_THRESHOLD_MS = 1_500L
    /**
     * Delay thresholds: 1100 ms or more marks the current server as slow, 400 ms is the smallest
     * gain worth a switch, and 1000 ms or more makes normal servers count as bad so whitelist
     * servers get measured.
     */
    private const val AUTO_RECHECK_BAD_CURRENT_MS = 1_100L
    private const val AUTO_RECHECK_MIN_IMPROVEMENT_MS = 400L
    private const val AUTO_BAD_NORMAL_PING_MS = 1_000L

    /**
     * SupervisorJob keeps one failed child from cancelling the rest; stop never cancels the scope,
     * so start replaces it only if it is no longer active.
     */
    private var scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var appContext: Context? = null
    private var periodicJob: Job? = null
    private var networkRecheckJob: Job? = null
    private var networkCallbackRegistered = false
    /**
     * elapsedRealtime at the last start; 0 means no start yet, which canAttemptAutoSwitchNow
     * treats as not ready.
     */
    private var vpnStartedAtMs = 0L
    /**
     * Rechecks in a row since the last switch that ended without switching; drives the interval
     * backoff.
     */
    private var consecutiveMisses = 0
    /**
     * The periodic loop reads this afresh before each wait, so a change made by a recheck applies
     * to the next wait.
     */
    internal var currentRecheckIntervalMs = AUTO_BASE_RECHECK_MS
    // Set by the shown dashboard, which then makes the switch itself (PerformBackgroundAutoRecheckAction).
    @Volatile internal var switchHandler: ((target: ServersCache, current: ServersCache, confirmation: AutoSwitchConfirmation) -> Unit)? = null
    /**
     * Last seen transport label; null until the callback is registered, and a change from null is
     * not counted as a network change.
     */
    private var lastObservedNetworkTransport: String? = null

    /**
     * Resets uptime and backoff so each VPN session waits the full minimum uptime. It then prunes
     * expired bans, registers the network listener once, resumes verifying any pending target left
     * from an earlier run, and restarts the loop.
     */
    fun start(context: Context) {
        appContext = context.applicationContext
        if (!scope.isActive) {
            scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        }
        // elapsedRealtime is monotonic and includes deep sleep, so wall-clock changes cannot
        // shorten the uptime gate.
        vpnStartedAtMs = SystemClock.elapsedRealtime()
        consecutiveMisses = 0
        currentRecheckIntervalMs = AUTO_BASE_RECHECK_MS
        pruneExpiredBadCandidates()
        registerNetworkCallbackIfNeeded()
        maybeSchedulePendingTargetVerification()
        restartPeriodicLoop()
    }

    /**
     * Cancels both jobs and drops the network listener while keeping all settings. A
     * pending-target verification that was already launched keeps running, but it returns if the
     * service is no longer running.
     */
    fun stop() {
        periodicJob?.cancel()
        periodicJob = null
        networkRecheckJob?.cancel()
        networkRecheckJob = null
        unregisterNetworkCallbackIfNeeded()
    }

    /**
     * Marks guid as pending, then after 30 s measures that server alone. A positive delay clears
     * the mark, while a failure bans the server. It returns without effect if the pending key
     * changed meanwhile, the service stopped, or the profile can no longer be decoded.
     */
    fun verifyPendingAutoSwitch(context: Context, guid: String) {
        // Written before the wait so the mark survives a process death; start resumes it through
        // maybeSchedulePendingTargetVerification.
        MmkvManager.encodeSettings(PREF_AUTO_PENDING_TARGET, guid)
        scope.launch {
            // Give the freshly selected server time to settle, then check that it actually works.
            delay(AUTO_PENDING_VERIFY_MS)
            val verifyContext = appContext ?: return@launch
            // Lets a newer switch win: if A and then B are selected within 30 s, A's job finds B
            // stored and returns.
            if (MmkvManager.decodeSettingsString(PREF_AUTO_PENDING_TARGET) != guid) {
                return@launch
            }
            if (!V2RayServiceManager.isRunning()) {
                return@launch
            }
            val profile = MmkvManager.decodeServerConfig(guid) ?: return@launch
            // A batch of one; an empty result gives -1, which falls into the ban branch.
            val measuredDelay = warmupConfigCandidates(verifyContext, listOf(ServersCache(guid, profile)))
                .firstOrNull()?.second ?: -1L
            // Only a strictly positive delay counts as working; 0 and -1 both lead to a ban.
            if (measuredDelay > 0L) {
                MmkvManager.encodeSettings(PREF_AUTO_PENDING_TARGET, "")
            } else {
                markAutoCandidateBad(guid)
            }
        }
    }

    /**
     * Cancels any old loop first, so at most one runs. No loop starts when auto mode is off or the
     * service is down, and only another start call launches it again.
     */
    private fun restartPeriodicLoop() {
        periodicJob?.cancel()
        periodicJob = null
        if (!isAutoModeEnabled() || !V2RayServiceManager.isRunning()) {
            return
        }
        periodicJob = scope.launch {
            while (isActive) {
                // The wait comes before the check, so the first recheck runs 30 min after start
                // even though the 15 min uptime gate opens earlier.
                delay(currentRecheckIntervalMs)
                performBackgroundAutoRecheck()
            }
        }
    }

    /**
     * Main pipeline shared by the periodic loop and the network-change job. Every exit after
     * measurement counts as a miss and lengthens the next periodic wait. Exits before that (gate
     * closed, empty pool) leave the backoff as it is.
     */
    internal suspend fun performBackgroundAutoRecheck() {
        val context = appContext ?: return
        if (!canAttemptAutoSwitchNow()) {
            return
        }

        val baseServers = getBaseAutoCandidatePool()
        if (baseServers.isEmpty()) {
            return
        }

        // May persist a new selection here if the stored one is no longer in the pool; null only
        // for an empty pool.
        val currentServer = ensureValidSelectedServer(baseServers) ?: return
        val diagnostics = PingDiagnostics("service_background_autoselect")
        // background = true routes measurement through the warmup path, with at most three
        // measurements at once.
        val (candidates, measured) = measureAutoSelectionCandidates(context, baseServers, background = true, diagnostics)
        diagnostics.log()
        if (candidates.isEmpty()) {
            noteAutoRecheckMiss()
            return
        }

        // Every result is persisted as the server's test delay, failures (-1) included.
        measured.forEach { (guid, delay) ->
            MmkvManager.encodeServerTestDelayMillis(guid, delay)
        }

        val target = pickBestAutoConfig(candidates, measured)
        if (target == null) {
            noteAutoRecheckMiss()
            return
        }

        val measuredMap = measured.toMap()
        // A server missing from the measurements, such as a banned one, is treated as -1
        // (unreachable).
        val currentDelay = measuredMap[currentServer.guid] ?: -1L
        val targetDelay = measuredMap[target.guid] ?: -1L

        // Example: current 1200 ms and target 900 ms pass, because 1200 is at least 1100 and 900
        // is faster; current 800 ms and target 500 ms fail, because the gain of 300 is below 400.
        if (!shouldSwitchAfterBackgroundRecheck(currentServer, target, currentDelay, targetDelay)) {
            noteAutoRecheckMiss()
            return
        }

        // A second, fresh measurement after 5 s; null for any reason counts as a miss.
        val confirmed = confirmAutoSwitchCandidate(
            context = context,
            current = currentServer,
            target = target
        ) ?: run {
            noteAutoRecheckMiss()
            return
        }

        // Recorded before the handler runs, so the 30 min cooldown and the pending verification
        // apply even if the handoff fails.
        recordAutoSwitchSuccess(target.guid)
        MmkvManager.setSelectServer(target.guid)
        Log.i("com.example.vpn", "AUTO_RECHECK switching targetDelay=${confirmed.targetDelay}")
        // With a handler set, the handler performs the switch; otherwise the service restarts
        // directly on the target.
        switchHandler?.invoke(target, currentServer, confirmed) ?: V2RayServiceManager.restartVService(context, target.guid)
    }

    /**
     * After the 5 s pause, repeats the gate and the switch rule on new measurements of just these
     * two servers, so one lucky ping cannot cause a switch. The returned delays come from this
     * second round.
     */
    private suspend fun confirmAutoSwitchCandidate(
        context: Context,
        current: ServersCache,
        target: ServersCache
    ): AutoSwitchConfirmation? {
        delay(AUTO_RECHECK_CONFIRM_DELAY_MS)
        if (!canAttemptAutoSwitchNow()) {
            return null
        }

        val confirmedMeasurements = warmupConfigCandidates(context, listOf(current, target))
        confirmedMeasurements.forEach { (guid, delay) ->
            MmkvManager.encodeServerTestDelayMillis(guid, delay)
        }

        val measuredMap = confirmedMeasurements.toMap()
        val currentDelay = measuredMap[current.guid] ?: -1L
        val targetDelay = measuredMap[target.guid] ?: -1L
        if (!shouldSwitchAfterBackgroundRecheck(current, target, currentDelay, targetDelay)) {
            return null
        }

        return AutoSwitchConfirmation(current, target, currentDelay, targetDelay)
    }

    /**
     * Measures normal servers first and measures whitelist servers only when there are no normal
     * ones, none of them answered, or the best is 1000 ms or more. Returns the candidates actually
     * considered with their delays. Example: a normal best of 1200 ms adds whitelist servers; a
     * best of 300 ms leaves them out.
     */
    private suspend fun measureAutoSelectionCandidates(
        context: Context,
        servers: List<ServersCache>,
        background: Boolean,
        diagnostics: PingDiagnostics? = null
    ): Pair<List<ServersCache>, List<Pair<String, Long>>> {
        // Shadowsocks and banned servers are dropped before any network work.
        val selectableServers = servers.filter { isAutoSelectableConfig(it) }
        if (selectableServers.isEmpty()) {
            return emptyList<ServersCache>() to emptyList()
        }

        val normalCandidates = selectableServers.filterNot { isWhitelistConfig(it) }
        val whitelistCandidates = selectableServers.filter { isWhitelistConfig(it) }
        val measuredNormal = measureCandidateBatch(context, normalCandidates, background, diagnostics)
        val shouldCheckWhitelist = normalCandidates.isEmpty() || shouldFallbackToWhitelist(measuredNormal)
        val measuredWhitelist = if (shouldCheckWhitelist) {
            measureCandidateBatch(context, whitelistCandidates, background, diagnostics)
        } else {
            emptyList()
        }

        // Whitelist servers are returned only when they were measured, so pickBestAutoConfig never
        // ranks them without delays.
        return (normalCandidates + if (shouldCheckWhitelist) whitelistCandidates else emptyList()) to
                (measuredNormal + measuredWhitelist)
    }

    private suspend fun measureCandidateBatch(
        context: Context,
        servers: List<ServersCache>,
        background: Boolean,
        diagnostics: PingDiagnostics? = null
    ): List<Pair<String, Long>> {
        if (servers.isEmpty()) {
            return emptyList()
        }
        // Background callers get the warmup path capped at three at once; the other path adds no
        // cap of its own beyond the IO pool.
        return if (background) {
            warmupConfigCandidates(context, servers, diagnostics)
        } else {
            measureConfigCandidates(context, servers, diagnostics)
        }
    }

    private suspend fun measureConfigCandidates(
        context: Context,
        servers: List<ServersCache>,
        diagnostics: PingDiagnostics? = null
    ): List<Pair<String, Long>> {
        V2RayNativeManager.initCoreEnv(context)
        return withContext(Dispatchers.IO) {
            servers.map { item ->
                async { measureConfigCandidate(context, item).also { diagnostics?.record(it.second) } }
            }.awaitAll()
        }
    }

    /**
     * Same as measureConfigCandidates but limited to three parallel measurements. awaitAll keeps
     * results in input order.
     */
    private suspend fun warmupConfigCandidates(
        context: Context,
        servers: List<ServersCache>,
        diagnostics: PingDiagnostics? = null
    ): List<Pair<String, Long>> {
        V2RayNativeManager.initCoreEnv(context)
        return withContext(Dispatchers.IO.limitedParallelism(3)) {
            servers.map { item ->
                async { measureConfigCandidate(context, item).also { diagnostics?.record(it.second) } }
            }.awaitAll()
        }
    }

    /**
     * Builds a speed-test config for the server and measures outbound delay through the native
     * core, with a fallback test URL. A failed or blank config returns -1 without any network
     * work. Throughout this object a delay of 0 or less means failure.
     */
    internal suspend fun measureConfigCandidate(context: Context, server: ServersCache): Pair<String, Long> {
        val configResult = V2rayConfigManager.getV2rayConfig4Speedtest(context, server.guid)
        if (!configResult.status || configResult.content.isBlank()) {
            return server.guid to -1L
        }

        val delayTestUrl = SettingsManager.getDelayTestUrl()
        val delayTestFallbackUrl = SettingsManager.getDelayTestUrl(true)
        val measuredDelay = V2RayNativeManager.measureOutboundDelayWithFallback(
            configResult.content,
            delayTestUrl,
            delayTestFallbackUrl
        )
        return server.guid to measuredDelay
    }

    /**
     * Example: delays [-1, 1050] give a best of 1050, which is at least 1000, so whitelist servers
     * get checked; an all-failed batch also returns true.
     */
    private fun shouldFallbackToWhitelist(measuredNormal: List<Pair<String, Long>>): Boolean {
        val bestDelay = measuredNormal
            .mapNotNull { (_, delay) -> delay.takeIf { value -> value > 0L } }
            .minOrNull()
        return bestDelay == null || bestDelay >= AUTO_BAD_NORMAL_PING_MS
    }

    /**
     * Ranks in three tiers: the fastest normal server under 1000 ms, else the fastest responding
     * whitelist server, else the fastest responding server of any kind. Servers without a
     * measurement are skipped. Returns null when nothing answered.
     */
    private fun pickBestAutoConfig(
        servers: List<ServersCache>,
        measured: List<Pair<String, Long>>
    ): ServersCache? {
        val selectableServers = servers.filter { isAutoSelectableConfig(it) }
        if (selectableServers.isEmpty()) {
            return null
        }
        val measuredMap = measured.toMap()
        val normalCandidates = selectableServers.filterNot { isWhitelistConfig(it) }
        val whitelistCandidates = selectableServers.filter { isWhitelistConfig(it) }

        fun bestInGroup(group: List<ServersCache>, accept: (Long) -> Boolean): ServersCache? =
            group
                .mapNotNull { server ->
                    val delay = measuredMap[server.guid] ?: return@mapNotNull null
                    if (accept(delay)) server to delay else null
                }
                .minByOrNull { it.second }
                ?.first

        // 1 until 1000 accepts 1 to 999 ms, so a normal server at exactly 1000 ms falls to the
        // later tiers.
        bestInGroup(normalCandidates) { it in 1 until AUTO_BAD_NORMAL_PING_MS }?.let { return it }
        bestInGroup(whitelistCandidates) { it > 0L }?.let { return it }
        // Reached when no normal server is under 1000 ms and no whitelist server answered, for
        // example when a normal server at 1400 ms is the only one that responded.
        return selectableServers
            .mapNotNull { server ->
                val delay = measuredMap[server.guid] ?: return@mapNotNull null
                if (delay > 0L) server to delay else null
            }
            .minByOrNull { it.second }
            ?.first
    }

    /**
     * Refuses a target that is the same server, not responding, or banned, and refuses any switch
     * within 30 min of the last one. A slow current server (1100 ms or more) is replaced by any
     * faster target; otherwise the gain must be at least 400 ms. Example: current 900 ms and
     * target 450 ms give a gain of 450, so it switches.
     */
    private fun shouldSwitchAfterBackgroundRecheck(
        current: ServersCache,
        target: ServersCache,
        currentDelay: Long,
        targetDelay: Long
    ): Boolean {
        if (current.guid == target.guid) {
            return false
        }
        if (targetDelay <= 0L) {
            return false
        }
        if (isBadAutoCandidate(target.guid)) {
            return false
        }

        // Wall-clock based; with no stored switch time the default 0 makes the cooldown pass.
        val sinceLastSwitchMs = System.currentTimeMillis() - MmkvManager.decodeSettingsLong(PREF_AUTO_LAST_SWITCH_AT, 0L)
        if (sinceLastSwitchMs < AUTO_RECHECK_SWITCH_COOLDOWN_MS) {
            return false
        }

        // An unreachable current server (-1) is left for any responding target.
        if (currentDelay <= 0L) {
            return true
        }

        if (currentDelay >= AUTO_RECHECK_BAD_CURRENT_MS && targetDelay in 1 until currentDelay) {
            return true
        }

        return currentDelay - targetDelay >= AUTO_RECHECK_MIN_IMPROVEMENT_MS
    }

    /**
     * Gate for every automatic switch: auto mode on, service running, at least 15 min of uptime
     * since start, 30 min since the last switch, and 60 s since the last transport change. It is
     * checked again after the confirmation pause.
     */
    private fun canAttemptAutoSwitchNow(): Boolean {
        if (!isAutoModeEnabled()) {
            return false
        }
        if (!V2RayServiceManager.isRunning()) {
            return false
        }
        if (vpnStartedAtMs <= 0L) {
            return false
        }
        if (SystemClock.elapsedRealtime() - vpnStartedAtMs < AUTO_MIN_UPTIME_MS) {
            return false
        }

        val now = System.currentTimeMillis()
        val lastSwitch = MmkvManager.decodeSettingsLong(PREF_AUTO_LAST_SWITCH_AT, 0L)
        if (now - lastSwitch < AUTO_RECHECK_SWITCH_COOLDOWN_MS) {
            return false
        }

        // The network-change job waits exactly this cooldown before calling the recheck, so its
        // own gate normally opens just in time.
        val lastNetworkChange = MmkvManager.decodeSettingsLong(PREF_AUTO_LAST_NETWORK_CHANGE_AT, 0L)
        if (now - lastNetworkChange < AUTO_NETWORK_CHANGE_COOLDOWN_MS) {
            return false
        }
        return true
    }

    /**
     * Example: one miss keeps 30 min, two or three give 45 min, and four or more give 60 min; the
     * counter keeps growing while the interval stays capped.
     */
    private fun noteAutoRecheckMiss() {
        consecutiveMisses += 1
        currentRecheckIntervalMs = when {
            consecutiveMisses >= 4 -> AUTO_RECHECK_BACKOFF_HIGH_MS
            consecutiveMisses >= 2 -> AUTO_RECHECK_BACKOFF_MEDIUM_MS
            else -> AUTO_BASE_RECHECK_MS
        }
    }

    /**
     * Stamps the switch time, marks the target pending for verification, and resets the backoff to
     * the base interval.
     */
    private fun recordAutoSwitchSuccess(targetGuid: String) {
        MmkvManager.encodeSettings(PREF_AUTO_LAST_SWITCH_AT, System.currentTimeMillis())
        MmkvManager.encodeSettings(PREF_AUTO_PENDING_TARGET, targetGuid)
        consecutiveMisses = 0
        currentRecheckIntervalMs = AUTO_BASE_RECHECK_MS
    }

    private fun isAutoModeEnabled(): Boolean {
        return MmkvManager.decodeSettingsBool(PREF_AUTO_MODE_ENABLED, true)
    }

    /**
     * Prunes expired bans first, then loads every stored server whose config decodes; undecodable
     * entries are dropped without notice.
     */
    private fun getBaseAutoCandidatePool(): List<ServersCache> {
        pruneExpiredBadCandidates()
        return MmkvManager.decodeAllServerList()
            .mapNotNull { guid ->
                MmkvManager.decodeServerConfig(guid)?.let { ServersCache(guid, it) }
            }
            .filterConfigSelectorServers()
    }

    /**
     * Keeps the stored selection if it is in the pool. Otherwise it takes the first server whose
     * trimmed, lowercased remark equals one of a fixed set of words or starts with one followed by
     * a space, else the first server, and persists that choice.
     */
    private fun ensureValidSelectedServer(servers: List<ServersCache>): ServersCache? {
        val selected = MmkvManager.getSelectServer().orEmpty()
        val selectedServer = servers.firstOrNull { it.guid == selected }
        if (selectedServer != null) {
            return selectedServer
        }

        fun isMainConfigRemarks(remarks: String): Boolean {
            val normalized = remarks.trim().lowercase()
            return normalized == "основной" ||
                normalized == "main" ||
                normalized == "primary" ||
                normalized.startsWith("основной ") ||
                normalized.startsWith("main ") ||
                normalized.startsWith("primary ")
        }

        val fallback = servers.firstOrNull { isMainConfigRemarks(it.profile.remarks) }
            ?: servers.firstOrNull()
        fallback?.guid?.let { MmkvManager.setSelectServer(it) }
        return fallback
    }

    /**
     * When any server's remark shows an expired subscription, servers whose remark has both a
     * renewal word and a bot marker are removed; the expired entry itself stays. Otherwise the
     * list is returned as is.
     */
    internal fun List<ServersCache>.filterConfigSelectorServers(): List<ServersCache> {
        val hasExpiredPlaceholder = any { isExpiredPlaceholderConfig(it) }
        return if (hasExpiredPlaceholder) {
            filterNot { isRenewBotConfig(it) }
        } else {
            this
        }
    }

    private fun isExpiredPlaceholderConfig(item: ServersCache): Boolean {
        val remarks = item.profile.remarks.trim().lowercase()
        return remarks.contains("подписка истек") ||
                remarks.contains("subscription expired")
    }

    /**
     * Both parts must match; a remark with only the renewal word is kept.
     */
    private fun isRenewBotConfig(item: ServersCache): Boolean {
        val remarks = item.profile.remarks.trim().lowercase()
        val renewText = remarks.contains("продлить") || remarks.contains("renew")
        val botText = remarks.contains("vpn__bot") ||
                remarks.contains("vpn_example_bot") ||
                remarks.contains("telegram")
        return renewText && botText
    }

    private fun isWhitelistConfig(item: ServersCache): Boolean =
        isWhitelistRemarks(item.profile.remarks)

    /**
     * Plain substring match after lowercasing, so any remark containing white, such as Whitelist,
     * counts.
     */
    private fun isWhitelistRemarks(raw: String): Boolean {
        val normalized = raw.trim().lowercase()
        return normalized.contains("белые списки") || normalized.contains("white")
    }

    /**
     * Shadowsocks servers are never auto-selected; banned ones are excluded until their ban
     * expires.
     */
    internal fun isAutoSelectableConfig(item: ServersCache): Boolean {
        if (item.profile.configType == EConfigType.SHADOWSOCKS) {
            return false
        }
        if (isBadAutoCandidate(item.guid)) {
            return false
        }
        return true
    }

    /**
     * Sets the expiry to now plus one hour, overwriting any earlier entry, so a repeated failure
     * extends the ban. It also clears the pending mark if that mark pointed at this guid. A blank
     * guid is ignored.
     */
    internal fun markAutoCandidateBad(guid: String) {
        if (guid.isBlank()) {
            return
        }
        val map = readBadAutoCandidateMap()
        map[guid] = System.currentTimeMillis() + AUTO_BAD_CANDIDATE_BAN_MS
        writeBadAutoCandidateMap(map)
        if (MmkvManager.decodeSettingsString(PREF_AUTO_PENDING_TARGET) == guid) {
            MmkvManager.encodeSettings(PREF_AUTO_PENDING_TARGET, "")
        }
        Log.w("com.example.vpn", "AUTO_RECHECK candidate_banned")
    }

    /**
     * Parses the stored map on every call. An expiry equal to now already counts as lifted.
     */
    private fun isBadAutoCandidate(guid: String): Boolean {
        val expiresAt = readBadAutoCandidateMap()[guid] ?: return false
        return expiresAt > System.currentTimeMillis()
    }

    /**
     * Keeps only future expiries and rewrites the map even when nothing was removed.
     */
    private fun pruneExpiredBadCandidates() {
        val now = System.currentTimeMillis()
        val map = readBadAutoCandidateMap()
        val cleaned = map.filterValues { it > now }
        writeBadAutoCandidateMap(cleaned.toMutableMap())
    }

    /**
     * A missing or unparsable value gives an empty map; entries that are not numbers are dropped.
     */
    private fun readBadAutoCandidateMap(): MutableMap<String, Long> {
        val raw = MmkvManager.decodeSettingsString(PREF_AUTO_BAD_CANDIDATES).orEmpty()
        val jsonObject = JsonUtil.parseString(raw) ?: return mutableMapOf()
        val result = mutableMapOf<String, Long>()
        for ((key, value) in jsonObject.entrySet()) {
            try {
                result[key] = value.asLong
            } catch (_: Exception) {
                // Ignore malformed cache entries and rebuild the map on the next write.
            }
        }
        return result
    }

    private fun writeBadAutoCandidateMap(map: Map<String, Long>) {
        MmkvManager.encodeSettings(PREF_AUTO_BAD_CANDIDATES, JsonUtil.toJson(map))
    }

    /**
     * Both events lead into one handler; a capability update that keeps the same transport returns
     * there without effect.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            handleObservedNetworkChange(network)
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            handleObservedNetworkChange(network)
        }
    }

    /**
     * Registers at most once. The baseline transport is read right after registering, so a first
     * callback on that same transport is not treated as a change.
     */
    private fun registerNetworkCallbackIfNeeded() {
        val context = appContext ?: return
        if (networkCallbackRegistered) {
            return
        }
        try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            connectivityManager?.registerDefaultNetworkCallback(networkCallback)
            networkCallbackRegistered = true
            lastObservedNetworkTransport = getCurrentNetworkTransport()
        } catch (e: Exception) {
            Log.w("com.example.vpn", "AUTO_RECHECK failed to register network callback; type=${e.javaClass.simpleName}")
        }
    }

    private fun unregisterNetworkCallbackIfNeeded() {
        val context = appContext ?: return
        if (!networkCallbackRegistered) {
            return
        }
        try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            connectivityManager?.unregisterNetworkCallback(networkCallback)
        } catch (_: Exception) {
            // Ignore unregister failures.
        } finally {
            // Cleared in finally so a later start can register again even if unregistering threw.
            networkCallbackRegistered = false
        }
    }

    /**
     * Maps the network to wifi, cellular or other, with wifi taking priority. Only a change of
     * that label counts. It stamps the change time, blocking switches for 60 s even while auto
     * mode is off, and then schedules one recheck after the cooldown.
     */
    private fun handleObservedNetworkChange(network: Network) {
        val context = appContext ?: return
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return
        val currentTransport = when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            else -> "other"
        }

        val previousTransport = lastObservedNetworkTransport
        lastObservedNetworkTransport = currentTransport
        // Example: wifi to wifi on a capability update returns here; wifi to cellular continues.
        if (previousTransport == null || previousTransport == currentTransport) {
            return
        }

        MmkvManager.encodeSettings(PREF_AUTO_LAST_NETWORK_CHANGE_AT, System.currentTimeMillis())

        if (!isAutoModeEnabled() || !V2RayServiceManager.isRunning()) {
            return
        }

        // Replacing the pending job means rapid flips between networks produce a single recheck.
        networkRecheckJob?.cancel()
        networkRecheckJob = scope.launch {
            // Wait out the network-change cooldown before rechecking.
            delay(AUTO_NETWORK_CHANGE_COOLDOWN_MS)
            performBackgroundAutoRecheck()
        }
    }

    /**
     * Same label mapping as the callback but for the active network; null when there is no
     * context, manager, network or capabilities.
     */
    private fun getCurrentNetworkTransport(): String? {
        val context = appContext ?: return null
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return null
        val activeNetwork = connectivityManager.activeNetwork ?: return null
        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return null
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            else -> "other"
        }
    }

    /**
     * Resumes verification of a target left pending by an earlier run; a blank mark means nothing
     * is pending.
     */
    private fun maybeSchedulePendingTargetVerification() {
        val pendingTarget = MmkvManager.decodeSettingsString(PREF_AUTO_PENDING_TARGET).orEmpty()
        if (pendingTarget.isBlank()) {
            return
        }
        val context = appContext ?: return
        verifyPendingAutoSwitch(context, pendingTarget)
    }

    /**
     * Carries the delays from the confirmation round, not the first measurement, to switchHandler.
     */
    internal data class AutoSwitchConfirmation(
        val current: ServersCache,
        val target: ServersCache,
        val currentDelay: Long,
        val targetDelay: Long
    )

    /**
     * Counts results from concurrent coroutines with atomics. Compare-and-set from -1 keeps only
     * the time of the first success, which stays -1 if nothing succeeded. totalMs runs from
     * construction to the log call.
     */
    internal class PingDiagnostics(private val operation: String) {
        private val startedAtMs = SystemClock.elapsedRealtime()
        private val checkedCount = AtomicInteger(0)
        private val successCount = AtomicInteger(0)
        private val firstSuccessMs = AtomicLong(-1L)

        fun record(delayMs: Long) {
            checkedCount.incrementAndGet()
            if (delayMs > 0L) {
                successCount.incrementAndGet()
                firstSuccessMs.compareAndSet(
                    -1L,
                    SystemClock.elapsedRealtime() - startedAtMs
                )
            }
        }

        fun log() {
            val checked = checkedCount.get()
            val success = successCount.get()
            Log.i(
                "com.example.vpn",
                "PING_DIAGNOSTICS operation=$operation totalMs=${SystemClock.elapsedRealtime() - startedAtMs} checked=$checked success=$success failed=${checked - success} firstSuccessMs=${firstSuccessMs.get()}"
            )
        }
    }

}
