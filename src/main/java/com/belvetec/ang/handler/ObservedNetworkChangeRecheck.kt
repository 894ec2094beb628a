package com.belvetec.ang.handler

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

/**
 * Отложенная фоновая перепроверка серверов через 1 минуту после
 * события сети.
 */
internal suspend fun observedNetworkChangeRecheck() {
    // Cancellation during this wait still propagates; only cancellation inside the recheck is
    // swallowed.
    delay(60_000L)
    try {
        AutoSwitchRuntime.performBackgroundAutoRecheck()
    } catch (e: CancellationException) {
        // Отмена перепроверки не пробрасывается дальше.
    }
}
