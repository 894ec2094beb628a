/*
 * Runs AuthActivity's sign-in flows under Robolectric against a Python backend script that is
 * started once per class. The script's console output is collected so tests can read the one-time
 * codes it prints. Each test types into the activity's fields and clicks, then polls with
 * waitUntil, which alternates main-looper idling with short sleeps until network results arrive.
 * Session state in AuthSessionManager and AuthStore is cleared before every test and checked after
 * the activity hands off to MainActivity. The Telegram edge cases replace the script with a
 * MockWebServer whose dispatcher decides the answer to the wait call.
 */
package com.belvetec.ang.ui

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.belvetec.ang.R
import com.belvetec.ang.handler.AuthSessionManager
import com.belvetec.ang.handler.AuthStore
import java.util.Collections
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

// Drives AuthActivity's jobs J1-J6 against the backend stand-in (stubs/backend/server.py).
@RunWith(RobolectricTestRunner::class)
class AuthActivityTest {
    companion object {
        private lateinit var backend: Process
        private lateinit var baseUrl: String
        /**
         * Written by the reader thread and read by the test thread, hence synchronized; code()
         * scans copies made with toList().
         */
        private val console = Collections.synchronizedList(mutableListOf<String>())

        @BeforeClass
        @JvmStatic
        fun startBackend() {
            // The port is not fixed here: the real address is read back from the script's first
            // output line. Merging stderr into stdout lets a single reader see every line the
            // script prints.
            backend = ProcessBuilder("python3", "stubs/backend/server.py", "--port", "0")
                .redirectErrorStream(true).start()
            val reader = backend.inputStream.bufferedReader()
            // Blocks until the first line arrives and takes whatever follows "listening on " as
            // the base URL, so the script must print that line before anything else.
            baseUrl = reader.readLine().substringAfter("listening on ").trim()
            // A daemon thread drains the rest of the output into console, so the JVM can exit
            // without joining it; code() later finds verification codes there.
            thread(isDaemon = true) { reader.forEachLine { console += it } }
        }

        @AfterClass
        @JvmStatic
        fun stopBackend() {
            // Ends the child process so it does not outlive the test class.
            backend.destroy()
        }
    }

    private lateinit var activity: Activity

    @Before
    fun clearSession() {
        // Every test starts signed out; j6 then writes its own saved session.
        AuthSessionManager.clear()
    }

    /**
     * setup() drives the activity through create, start and resume, and only then is the backend
     * field filled, so a test can point the activity at another server such as a MockWebServer.
     */
    private fun launch(backendUrl: String = baseUrl): Activity {
        activity = Robolectric.buildActivity(AuthActivity::class.java).setup().get()
        type(R.id.et_backend_url, backendUrl)
        return activity
    }

    private fun type(id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    /**
     * Idles the main looper after the click so that click handlers and anything they post run
     * before the next assertion.
     */
    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Checks first and fails once 20 s have passed. Between checks it idles the main looper so
     * results posted from network threads are delivered, then sleeps 20 ms to give those threads
     * time.
     */
    private fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            idle()
            Thread.sleep(20)
        }
    }

    /**
     * Peeks first so waiting does not consume the intent, then takes it and asserts that it
     * targets MainActivity and that a session was stored.
     */
    private fun waitForMain(): Intent {
        waitUntil("MainActivity") { shadowOf(activity).peekNextStartedActivity() != null }
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertTrue(AuthSessionManager.hasSession())
        return started
    }

    /**
     * The backend prints lines of the form "code <purpose> <email>: <code>". The last match is
     * taken, so a code sent later replaces an earlier one for the same purpose and email.
     */
    private fun code(purpose: String, email: String): String {
        val prefix = "code $purpose $email: "
        waitUntil("code for $email") { console.toList().any { it.startsWith(prefix) } }
        return console.toList().last { it.startsWith(prefix) }.removePrefix(prefix)
    }

    /**
     * Calls the backend directly, outside the UI; a failed status fails the test with the response
     * body as its message.
     */
    private fun post(path: String, json: String) {
        val request = Request.Builder().url("$baseUrl/$path")
            .post(json.toRequestBody("application/json".toMediaType())).build()
        OkHttpClient().newCall(request).execute().use { assertTrue(it.body!!.string(), it.isSuccessful) }
    }

    /**
     * Creates the account before the UI test by running the start and verify calls with the code
     * the backend printed for the login purpose.
     */
    private fun registerUser(email: String, password: String) {
        post("auth/start", """{"email":"$email","password":"$password"}""")
        post("auth/verify", """{"email":"$email","code":"${code("login", email)}"}""")
    }

    @Test
    fun j1_passwordLoginOpensMainAndRejectsBadInput() {
        registerUser("j1@example.com", "secret1")
        launch()
        // Switches the screen to password login; every submit below goes through btn_verify_code.
        click(R.id.btn_login_password)

        // Empty and malformed emails are rejected without a request, so their errors can be read
        // right after the click.
        type(R.id.et_email, "")
        type(R.id.et_password, "secret1")
        click(R.id.btn_verify_code)
        assertEquals("Введите email", text(R.id.tv_email_error))

        type(R.id.et_email, "j1@")
        click(R.id.btn_verify_code)
        assertEquals("Введите корректный email", text(R.id.tv_email_error))

        // With a capitalised email and a wrong password the error comes from the server, hence the
        // wait, and no session is created.
        type(R.id.et_email, "J1@example.com")
        type(R.id.et_password, "wrong12")
        click(R.id.btn_verify_code)
        waitUntil("password error") { text(R.id.tv_password_error).isNotEmpty() }
        assertEquals("Неверный email или пароль", text(R.id.tv_password_error))
        assertFalse(AuthSessionManager.hasSession())

        type(R.id.et_password, "secret1")
        click(R.id.btn_verify_code)
        waitForMain()
        // The stored email is lower case, although it was typed with a capital letter.
        assertEquals("j1@example.com", AuthStore.email)
        assertEquals("email_password", AuthStore.lastFlow)
        // The URL typed in launch() is persisted along with the session.
        assertEquals(baseUrl, AuthStore.backendUrl)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun j2_registerSendsCodeThenSignsIn() {
        launch()
        // Switches to registration, which adds a password confirmation field.
        click(R.id.btn_send_code)
        type(R.id.et_email, "j2@example.com")
        type(R.id.et_password, "secret2")
        type(R.id.et_password_confirm, "secret3")
        click(R.id.btn_verify_code)
        // A mismatched confirmation is caught before any request, so the code field stays hidden.
        assertEquals("Пароли не совпадают", text(R.id.tv_password_confirm_error))
        assertFalse(activity.findViewById<View>(R.id.et_code).isShown)

        type(R.id.et_password_confirm, "secret2")
        click(R.id.btn_verify_code)
        waitUntil("code sent") { text(R.id.tv_status) == "Код отправлен на email" }
        // The code field appears only after the server has sent a code.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.et_code).visibility)

        // A code the backend never issued yields the wrong-or-expired code error.
        type(R.id.et_code, "000000x")
        click(R.id.btn_verify_code)
        waitUntil("code error") { text(R.id.tv_code_error).isNotEmpty() }
        assertEquals("Код неверный или уже устарел. Запроси новый", text(R.id.tv_code_error))

        // Registration codes are printed under the login purpose.
        type(R.id.et_code, code("login", "j2@example.com"))
        click(R.id.btn_verify_code)
        waitForMain()
        assertEquals("email_code", AuthStore.lastFlow)
    }

    @Test
    fun j3_passwordResetSendsCodeThenSignsInWithNewPassword() {
        registerUser("j3@example.com", "secret1")
        launch()
        click(R.id.btn_login_password)
        // Reset mode is reached from the password login screen.
        click(R.id.btn_reset_password)

        // An unknown email is rejected by the server, so its error appears only after the wait.
        type(R.id.et_email, "nobody@example.com")
        click(R.id.btn_verify_code)
        waitUntil("email error") { text(R.id.tv_email_error).isNotEmpty() }
        assertEquals("Аккаунт с таким email не найден", text(R.id.tv_email_error))

        type(R.id.et_email, "j3@example.com")
        click(R.id.btn_verify_code)
        waitUntil("reset code sent") { text(R.id.tv_status) == "Код для сброса отправлен на email" }

        // The reset code plus a new password completes the reset and signs in, and the flow is
        // recorded as email_password.
        type(R.id.et_code, code("reset", "j3@example.com"))
        type(R.id.et_password, "newpass1")
        click(R.id.btn_verify_code)
        waitForMain()
        assertEquals("email_password", AuthStore.lastFlow)
        // Clears the local session and logs in directly over HTTP with the new password, which
        // succeeds only if the backend now holds it.
        AuthSessionManager.clear()
        post("auth/password/login", """{"email":"j3@example.com","password":"newpass1"}""")
    }

    @Test
    fun j4_telegramLinkConfirmedSignsIn() {
        launch()
        click(R.id.btn_telegram)
        // The reminder overlay comes first; nothing is started until it is confirmed.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.telegram_reminder_overlay).visibility)
        click(R.id.btn_telegram_reminder_confirm)

        // The bot link is opened as a started activity, and its URI must point at the same
        // backend.
        waitUntil("bot link") { shadowOf(activity).peekNextStartedActivity() != null }
        val link = shadowOf(activity).nextStartedActivity.data
        assertTrue(link.toString(), link.toString().startsWith("$baseUrl/"))
        // The waiting overlay stays shown while the app waits for confirmation.
        waitUntil("waiting overlay") { activity.findViewById<View>(R.id.telegram_auth_overlay).visibility == View.VISIBLE }

        // The user confirms in the bot: opening the link.
        OkHttpClient().newCall(Request.Builder().url(link.toString()).build()).execute().close()
        // The activity's pending wait sees the confirmation and signs in.
        waitForMain()
        assertEquals("telegram", AuthStore.lastFlow)
    }

    /** Starts the Telegram login against a backend whose wait answers [wait]. */
    private fun startTelegramLogin(server: MockWebServer, wait: MockResponse) {
        // Routes by path. The start call returns a bot link on this server and a session code, the
        // wait call returns the response the test passed in, /me supplies the profile, and every
        // other path gets 404.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/auth/tg/start" -> MockResponse().setBody(
                    """{"bot_link":"${server.url("/bot")}","session_code":"s1","expires_in_sec":60}"""
                )
                "/auth/tg/wait" -> wait
                "/me" -> MockResponse().setBody("""{"plan":"free","active_until":"2027-01-01T00:00:00Z","telegram_id":42}""")
                else -> MockResponse().setResponseCode(404)
            }
        }
        // Points the activity at this server instead of the class backend, then opens the reminder
        // and confirms it.
        launch(server.url("/").toString())
        click(R.id.btn_telegram)
        click(R.id.btn_telegram_reminder_confirm)
    }

    @Test
    fun j4_expiredTelegramSessionShowsItsMessage() {
        MockWebServer().use { server ->
            startTelegramLogin(server, MockResponse().setBody("""{"status":"expired"}"""))
            // An expired status ends the wait with its message, hides the waiting overlay and
            // leaves no session.
            waitUntil("expired message") {
                text(R.id.tv_status) == "Ссылка для входа устарела. Попробуйте войти через Telegram ещё раз"
            }
            assertEquals(View.GONE, activity.findViewById<View>(R.id.telegram_auth_overlay).visibility)
            assertFalse(AuthSessionManager.hasSession())
        }
    }

    @Test
    fun j4_confirmationHeldLongerThanTheReadTimeoutStillSignsIn() {
        MockWebServer().use { server ->
            // The server holds the wait (15 s asked) and the user confirms 13 s in.
            startTelegramLogin(
                server,
                MockResponse().setBody("""{"status":"ok","access_token":"tg-token"}""").setHeadersDelay(13, TimeUnit.SECONDS)
            )
            waitUntil("bot link") { shadowOf(activity).peekNextStartedActivity() != null }
            // Takes the bot link intent off the queue; otherwise waitForMain would find it instead
            // of the MainActivity intent and fail.
            shadowOf(activity).nextStartedActivity
            // The headers arrive after 13 s, inside waitForMain's 20 s limit, so this passes only
            // if the client keeps waiting that long.
            waitForMain()
            // The token from the wait answer becomes the stored auth token.
            assertEquals("tg-token", AuthStore.authToken)
        }
    }

    @Test
    fun j5_googleSignInIsNotConfigured() {
        launch()
        // The button only reports that Google sign-in is not configured, in the status line and in
        // a toast, and starts nothing.
        click(R.id.btn_google)
        assertEquals("Google-вход не настроен", text(R.id.tv_status))
        assertEquals("Google-вход не настроен", ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(activity).peekNextStartedActivity())
    }

    @Test
    fun j6_savedSessionOpensMainAtOnce() {
        // A saved token plus the logged-in flag make the activity forward to MainActivity during
        // setup, before any input.
        AuthStore.authToken = "saved-token"
        AuthStore.setLoggedIn(true)
        activity = Robolectric.buildActivity(AuthActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }
}
