/*
 * Runs the Telegram sign-in wait loop on an AuthActivity by long-polling the auth API with the
 * session code until a deadline. When the status is ok and a token is present, it loads the
 * profile, stores the session and opens the main screen. Every return path ends either in openMain
 * or by hiding the progress bar and overlay and showing a status message.
 */
package com.belvetec.ang.ui

import android.util.Log
import android.view.View
import com.belvetec.ang.handler.AuthSessionManager
import kotlinx.coroutines.delay

// Polls until the Telegram login is confirmed, expires or the time runs out.
internal suspend fun AuthActivity.pollTelegramLogin(expiresInSec: Int, sessionCode: String) {
    // The window is at least 60 seconds: with expiresInSec 30 the deadline is now plus 60000 ms,
    // and with 120 it is now plus 120000 ms.
    val deadline = System.currentTimeMillis() + expiresInSec.coerceAtLeast(60) * 1000L
    binding.progress.visibility = View.VISIBLE
    binding.tvStatus.text = "Ожидаю подтверждение входа в Telegram..."
    showTelegramAuthOverlay("Не закрывай приложение — завершаю вход")

    while (System.currentTimeMillis() < deadline) {
        try {
            // Passes 15 as the wait argument on each request. A thrown error is swallowed below,
            // and the request is retried after the 2-second pause.
            val result = authApi.waitTelegramLogin(sessionCode, 15)
            if (result.status == "ok" && !result.accessToken.isNullOrBlank()) {
                try {
                    binding.progress.visibility = View.VISIBLE
                    binding.tvStatus.text = "Подтверждение получено. Загружаю профиль..."
                    val user = authApi.me(result.accessToken)
                    AuthSessionManager.persistSession(result.accessToken, user, "telegram")
                    openMain()
                    return
                } catch (t: Throwable) {
                    Log.e("OblakoGoogleAuth", "Telegram auth completion failed; type=${t.javaClass.simpleName}")
                    binding.progress.visibility = View.GONE
                    hideTelegramAuthOverlay()
                    binding.tvStatus.text = "Не удалось завершить вход. Попробуйте войти через Telegram ещё раз"
                    return
                }
            }
            if (result.status == "expired") {
                binding.progress.visibility = View.GONE
                hideTelegramAuthOverlay()
                binding.tvStatus.text = "Ссылка для входа устарела. Попробуйте войти через Telegram ещё раз"
                return
            }
        } catch (e: Exception) {
            // Polling errors are ignored; the next attempt follows after the delay
        }
        delay(2000)
    }

    binding.progress.visibility = View.GONE
    hideTelegramAuthOverlay()
    binding.tvStatus.text = "Telegram-вход не был подтверждён вовремя"
}
