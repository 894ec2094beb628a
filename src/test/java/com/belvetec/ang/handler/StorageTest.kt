/*
 * Robolectric tests of storage and import against MMKV and a MockWebServer. They cover encrypted
 * AuthStore values, importing pasted links and subscriptions, replacing the authenticated backend
 * subscription while keeping the selected server, updating all subscriptions, and exporting,
 * de-duplicating and pruning profiles. The server answers from served by request path and sends
 * 404 for any other path, so each test registers its bodies before calling the code that fetches
 * them.
 */
package com.belvetec.ang.handler

import android.content.ClipboardManager
import android.content.Context
import android.util.Base64
import com.belvetec.ang.dto.SubscriptionItem
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private val server = MockWebServer()
    /**
     * Mutable per path, so a test can change a body between two imports of the same URL.
     */
    private val served = mutableMapOf<String, MockResponse>()

    /**
     * Its path is URL-encoded and later expected decoded as /ws, and its fragment becomes the
     * remarks "Node A".
     */
    private val vless = "vless://11111111-2222-3333-4444-555555555555@a.example:443?type=ws&security=tls&sni=s.example&path=%2Fws#Node%20A"
    private val trojan = "trojan://secret@b.example:8443?sni=b.example#Node%20B"

    @Before
    fun setUp() {
        // The dispatcher is set before start, so the server answers from served from its first
        // request.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                served[request.path] ?: MockResponse().setResponseCode(404)
        }
        server.start()
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Remarks in the subscription's list order. The !! fails the test if a listed guid has no
     * stored config.
     */
    private fun remarksOf(subId: String) =
        MmkvManager.decodeServerList(subId).map { MmkvManager.decodeServerConfig(it)!!.remarks }

    private fun link(name: String) = "trojan://pw-$name@$name.example:443#${name}"

    @Test
    fun sensitiveValuesAreStoredEncryptedAndPlainOnesMigrate() {
        // Reads the raw AUTH store directly, bypassing AuthStore's decoding, to see the stored
        // form.
        val raw = MMKV.mmkvWithID("AUTH", MMKV.MULTI_PROCESS_MODE)
        AuthStore.authToken = "token-123"
        assertEquals("token-123", AuthStore.authToken)
        assertNotEquals("token-123", raw.decodeString("auth_token"))
        assertEquals(false, raw.decodeString("auth_token")!!.contains("token-123"))

        // Writes a plain value as older data would hold it. AuthStore still returns it, the stored
        // form then differs from the plain text, and a second read decodes the same value.
        raw.encode("auth_email", "plain@example.com")
        assertEquals("plain@example.com", AuthStore.email)
        assertNotEquals("plain@example.com", raw.decodeString("auth_email"))
        assertEquals("plain@example.com", AuthStore.email)

        // Replacing the last four stored characters damages the value, and the read gives null
        // rather than altered text.
        raw.encode("auth_token", raw.decodeString("auth_token")!!.dropLast(4) + "AAAA")
        assertNull(AuthStore.authToken)
    }

    @Test
    fun pastedTextImportsLinksAndSubscriptionsAndGarbageChangesNothing() {
        // The blank line and the leading spaces are skipped, the https line counts as a
        // subscription, and "not a link" is ignored. The result pair is profiles to subscriptions:
        // 2 to 1.
        val text = "$vless\n\n  $trojan\nhttps://sub.example/s/abc\nnot a link"
        assertEquals(2 to 1, AngConfigManager.importBatchConfig(text, "s1", true))
        assertEquals(listOf("Node A", "Node B"), remarksOf("s1"))
        val first = MmkvManager.decodeServerConfig(MmkvManager.decodeServerList("s1")[0])!!
        // The port stays a string, the UUID is stored as password, and the %2Fws path comes back
        // decoded.
        assertEquals(listOf("a.example", "443", "11111111-2222-3333-4444-555555555555", "ws", "tls", "s.example", "/ws"),
            listOf(first.server, first.serverPort, first.password, first.network, first.security, first.sni, first.path))
        assertEquals(listOf("https://sub.example/s/abc"), MmkvManager.decodeSubscriptions().map { it.second.url })

        // Base64 subscription text, replacing (append = false)
        val encoded = Base64.encodeToString("$trojan\n".toByteArray(), Base64.NO_WRAP)
        // Base64 text is decoded before parsing, and append = false replaces s1's two profiles
        // with the one link.
        assertEquals(1 to 0, AngConfigManager.importBatchConfig(encoded, "s1", false))
        assertEquals(listOf("Node B"), remarksOf("s1"))

        for (payload in listOf("", "   ", "hello world", "vless://no-host")) {
            // Each payload imports nothing and leaves s1 as it was, so an empty or unparsable
            // reply never wipes a subscription.
            assertEquals(0, AngConfigManager.replaceSubscriptionConfigsSafely(payload, "s1"))
            assertEquals(listOf("Node B"), remarksOf("s1"))
        }
    }

    @Test
    fun authenticatedImportReplacesProfilesAndRestoresSelection() = runBlocking {
        // The importer is pointed at the mock server, which serves the profiles at
        // /vpn/subscription/raw. /sub is served only in the final step.
        AuthStore.backendUrl = server.url("/").toString()
        AuthStore.authToken = "tok"
        val subUrl = server.url("/sub").toString()
        fun serve(vararg names: String) {
            served["/vpn/subscription/raw"] = MockResponse().setBody(names.joinToString("\n") { link(it) })
        }
        // A profile in another subscription, checked at the end to be untouched by the backend
        // imports.
        AngConfigManager.importBatchConfig(link("other"), "manual", true)

        serve("alpha", "Node-2")
        assertEquals(2, AuthSubscriptionImporter.importAuthenticatedSubscription(subUrl))
        // Backend profiles are stored under the auth_backend subscription id.
        val node2 = MmkvManager.decodeServerList("auth_backend")[1]
        MmkvManager.setSelectServer(node2)

        serve("alpha", "Node-2")   // unchanged profiles keep their guids
        AuthSubscriptionImporter.importAuthenticatedSubscription(subUrl)
        assertEquals(node2, MmkvManager.getSelectServer())

        // Remarks matching differs only in case, and the selection is expected to follow to
        // node-2.
        serve("node-2", "beta")   // same remarks, other case
        assertEquals(2, AuthSubscriptionImporter.importAuthenticatedSubscription(subUrl))
        assertEquals("node-2", MmkvManager.decodeServerConfig(MmkvManager.getSelectServer()!!)!!.remarks)

        // No remarks match here. The expected selection is "Main 2", and in the next step it is
        // "delta".
        serve("gamma", "Main 2")
        AuthSubscriptionImporter.importAuthenticatedSubscription(subUrl)
        assertEquals("Main 2", MmkvManager.decodeServerConfig(MmkvManager.getSelectServer()!!)!!.remarks)

        serve("delta", "epsilon")
        AuthSubscriptionImporter.importAuthenticatedSubscription(subUrl)
        assertEquals("delta", MmkvManager.decodeServerConfig(MmkvManager.getSelectServer()!!)!!.remarks)

        served["/vpn/subscription/raw"] = MockResponse().setBody("")
        served["/sub"] = MockResponse().setBody("garbage")
        // With an empty raw body and a garbage /sub body, nothing is imported and both the backend
        // and manual profiles stay as they were.
        assertEquals(0, AuthSubscriptionImporter.importAuthenticatedSubscription(subUrl))
        assertEquals(listOf("delta", "epsilon"), remarksOf("auth_backend"))
        assertEquals(listOf("other"), remarksOf("manual"))
    }

    @Test
    fun updateAllCountsSuccessFailureAndSkip() = runBlocking {
        served["/ok"] = MockResponse().setBody(Base64.encodeToString("${link("x")}\n${link("y")}".toByteArray(), Base64.NO_WRAP))
        // Four subscriptions: ok is fetched, broken gets a 404, off is disabled, and blank has no
        // URL.
        MmkvManager.encodeSubscription("ok", SubscriptionItem("ok", server.url("/ok").toString(), true))
        MmkvManager.encodeSubscription("broken", SubscriptionItem("broken", server.url("/missing").toString(), true))
        MmkvManager.encodeSubscription("off", SubscriptionItem("off", server.url("/ok").toString(), false))
        MmkvManager.encodeSubscription("blank", SubscriptionItem("blank", "", true))

        val result = AngConfigManager.updateConfigViaSubAll()
        // Counts are 2 configs from ok, 1 success, 1 failure (broken), and 2 skips (off and
        // blank).
        assertEquals(listOf(2, 1, 1, 2), listOf(result.configCount, result.successCount, result.failureCount, result.skipCount))
        assertEquals(listOf("x", "y"), remarksOf("ok"))
        assertEquals(emptyList<String>(), remarksOf("off"))
    }

    @Test
    fun exportDuplicatesInvalidAndRemoval() {
        val vmessJson = """{"v":"2","ps":"Node C","add":"c.example","port":"80","id":"abc","net":"ws","path":"/p","tls":""}"""
        val vmess = "vmess://" + Base64.encodeToString(vmessJson.toByteArray(), Base64.NO_WRAP)
        // The ss user info is base64 of method:password before the @host:port.
        val ss = "ss://" + Base64.encodeToString("aes-256-gcm:pa:ss".toByteArray(), Base64.NO_WRAP) + "@d.example:8388#Node%20D"
        AngConfigManager.importBatchConfig(listOf(vless, trojan, vmess, ss).joinToString("\n"), "s1", true)

        val context = RuntimeEnvironment.getApplication()
        // Exports four profiles. Re-importing the clipboard text into s2 gives 4 profiles and no
        // subscriptions.
        assertEquals(4, AngConfigManager.exportConfigsToClipboard(context, MmkvManager.decodeServerList("s1")))
        val clip = (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text
        assertEquals(4 to 0, AngConfigManager.importBatchConfig(clip.toString(), "s2", true))
        // Blanks subscriptionId so the profiles of s1 and s2 compare equal, showing that the round
        // trip kept every other field.
        val strip = { subId: String ->
            MmkvManager.decodeServerList(subId).map { MmkvManager.decodeServerConfig(it)!!.copy(subscriptionId = "") }
        }
        assertEquals(strip("s1"), strip("s2"))

        // s2 repeats s1 (only the subscription differs): one of each pair goes
        assertEquals(4, AngConfigManager.removeDuplicateServer())
        // The four removed duplicates are all the s2 copies, and s1 keeps its profiles.
        assertEquals(0, MmkvManager.decodeServerList("s2").size)

        val guids = MmkvManager.decodeServerList("s1")
        // -1 marks a failed test, so that profile counts as invalid. The 120 ms profile and the
        // two untested ones stay.
        MmkvManager.encodeServerTestDelayMillis(guids[0], -1L)
        MmkvManager.encodeServerTestDelayMillis(guids[1], 120L)
        assertEquals(1, AngConfigManager.removeInvalidServer())
        assertEquals(listOf("Node B", "Node C", "Node D"), remarksOf("s1"))

        // removeAllServer returns how many profiles it removed, here the three left in s1.
        assertEquals(3, MmkvManager.removeAllServer())
        assertEquals(0, MmkvManager.decodeAllServerList().size)
    }
}
