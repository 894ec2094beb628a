/*
 * Base for the dashboard tests. Each test gets a fresh MockWebServer configured as the backend, a
 * persisted session for an unpaid account, and helpers that open MainActivity and poll for
 * asynchronous results. Every request is recorded as a path and body pair, then answered by the
 * subclass's answer(). If that returns null, defaults cover /me, /sync/state and /subscriptions,
 * and every other path gets 404. startBackend must run before open(), because the activity reads
 * the backend URL and the session when it is built.
 */
package com.belvetec.ang.ui

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.belvetec.ang.R
import com.belvetec.ang.dto.MeResponse
import com.belvetec.ang.handler.AuthSessionManager
import com.belvetec.ang.handler.AuthStore
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

// The dashboard opened on a signed-in unpaid account, with a MockWebServer answering as the backend;
// a test answers more paths through answer().
abstract class DashboardTestBase {
    protected val backend = MockWebServer()
    /**
     * Written from server threads and read by the test thread, hence copy-on-write.
     */
    protected val calls = CopyOnWriteArrayList<Pair<String, String>>()
    protected lateinit var controller: ActivityController<MainActivity>
    protected val activity: MainActivity get() = controller.get()

    protected open fun answer(path: String, body: String): MockResponse? = null

    @Before
    fun startBackend() {
        backend.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The query is dropped so that overrides match the bare path.
                val path = request.path.orEmpty().substringBefore('?')
                // The body can be read only once, so it is kept for both the record and answer().
                val body = request.body.readUtf8()
                calls += path to body
                return answer(path, body) ?: when (path) {
                    "/me" -> json("""{"email":"a@b.c","plan":"free","active_until":"2020-01-01T00:00:00Z"}""")
                    "/sync/state" -> json("""{"profile_version":1,"config_version":1}""")
                    "/subscriptions" -> json(
                        """{"items":[{"id":"s1","name":"Старт","status":"EXPIRED","active_until":"2020-01-01T00:00:00Z","is_primary":true}]}"""
                    )
                    else -> MockResponse().setResponseCode(404).setBody("""{"detail":"not found"}""")
                }
            }
        }
        backend.start()
        AuthStore.backendUrl = backend.url("/").toString()
        // Stores token-1 and a free-plan profile for the email_password flow, so MainActivity
        // opens signed in.
        AuthSessionManager.persistSession("token-1", MeResponse("a@b.c", "free", "2020-01-01T00:00:00Z"), "email_password")
    }

    @After
    fun stopBackend() {
        backend.shutdown()
    }

    protected fun json(body: String) = MockResponse().setBody(body)

    /** Opens the dashboard and waits until the account load has ended in the unpaid state. */
    protected fun open() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Ready when the unpaid-state text shows and the account choice is no longer busy.
        waitFor("the account load") { text(R.id.tv_test_state) == "Нет активной подписки" && !activity.accountChoiceBusy }
    }

    protected fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000L
        while (System.currentTimeMillis() < end) {
            // Idles the main looper and advances its clock by 20 ms before each check, so posted
            // and delayed tasks run; the condition is first tested only after one idle.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            Thread.sleep(20)
        }
        // runCatching lets the message be built even when no activity exists yet, and the listed
        // paths show which requests were made.
        fail("timed out waiting for $what; state=${runCatching { text(R.id.tv_test_state) }.getOrNull()} calls=${calls.map { it.first }}")
    }

    protected fun click(id: Int) = activity.findViewById<View>(id).performClick()

    protected fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
}
