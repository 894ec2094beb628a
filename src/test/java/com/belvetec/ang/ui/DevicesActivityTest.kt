/*
 * Checks DevicesActivity against a MockWebServer that holds a mutable list of two devices, one of
 * them carrying this device's hwid. The server answers only requests with the expected bearer
 * token and serves the list as JSON. It counts those reads and removes a device on delete, so the
 * test can wait for the reload that follows a deletion. The same test then shuts the server down
 * and opens a second activity to see the cached list and the failure note. Rows are read from the
 * RecyclerView after a forced measure and layout at a fixed size.
 */
package com.belvetec.ang.ui

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.belvetec.ang.R
import com.belvetec.ang.handler.AuthStore
import com.belvetec.ang.handler.DevicesCacheStore
import com.belvetec.ang.util.Utils
import com.google.gson.JsonParser
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DevicesActivityTest {
    private val server = MockWebServer()
    /**
     * Pairs of hwid and device model, locked on itself because the dispatcher runs on server
     * threads.
     */
    private val devices = mutableListOf<Pair<String, String>>()
    /**
     * Counts list requests so the test can tell that a reload happened after a delete.
     */
    private val gets = AtomicInteger()
    private lateinit var currentHwid: String

    @Before
    fun setUp() {
        // The hwid the app computes for itself, so the first listed device is the current one.
        currentHwid = Utils.getStableHwid(RuntimeEnvironment.getApplication())
        devices += currentHwid to "Pixel 8"
        devices += "other-hwid" to "Galaxy S21"
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Any request without the token set below gets 401.
                if (request.getHeader("Authorization") != "Bearer tok-1") return MockResponse().setResponseCode(401)
                return when (request.path) {
                    "/user/devices" -> MockResponse().setBody(synchronized(devices) {
                        gets.incrementAndGet()
                        // Builds the JSON list under the same lock that the delete takes.
                        devices.joinToString(",", "{\"devices\":[", "]}") { (hwid, model) ->
                            "{\"hwid\":\"$hwid\",\"platform\":\"android\",\"os_version\":\"15\",\"device_model\":\"$model\",\"created_at\":\"2024-05-01T10:00:00Z\"}"
                        }
                    })
                    "/user/devices/delete" -> {
                        // The hwid to delete comes from the JSON request body; an unknown hwid
                        // removes nothing and still gets {}.
                        val hwid = JsonParser.parseString(request.body.readUtf8()).asJsonObject["hwid"].asString
                        synchronized(devices) { devices.removeAll { it.first == hwid } }
                        MockResponse().setBody("{}")
                    }
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        server.start()
        AuthStore.backendUrl = server.url("/").toString()
        AuthStore.authToken = "tok-1"
        // Starts with an empty cache so the rows come from the server and the later cache check
        // reflects the reload.
        DevicesCacheStore.saveDevices(emptyList())
    }

    @After
    fun tearDown() {
        // The test itself shuts the server down, so any exception from this second shutdown is
        // swallowed.
        runCatching { server.shutdown() }
    }

    private fun waitUntil(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            // check() throws IllegalStateException once 15 s have passed.
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun rows(activity: DevicesActivity): List<View> {
        val recycler = activity.findViewById<RecyclerView>(R.id.recycler_devices)
        // Measures and lays out at a fixed 1080 by 4000 px so the RecyclerView attaches its rows;
        // only attached children are returned.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 1080, 4000)
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
    }

    /**
     * single() fails unless exactly one row shows the hwid.
     */
    private fun row(activity: DevicesActivity, hwid: String) =
        rows(activity).single { it.findViewById<TextView>(R.id.tv_device_hwid).text.toString() == "HWID: $hwid" }

    @Test
    fun listsMarksDeletesAndKeepsCacheWhenServerIsDown() {
        val first = Robolectric.buildActivity(DevicesActivity::class.java).setup()
        val activity = first.get()
        waitUntil("two devices") { rows(activity).size == 2 }
        // Only the row with this device's hwid shows the current-device mark.
        assertEquals(View.VISIBLE, row(activity, currentHwid).findViewById<View>(R.id.tv_device_current).visibility)
        assertEquals(View.GONE, row(activity, "other-hwid").findViewById<View>(R.id.tv_device_current).visibility)
        assertEquals("Добавлено: 01.05.2024 10:00", row(activity, "other-hwid").findViewById<TextView>(R.id.tv_device_created).text.toString())

        // Recorded before deleting, so the reload wait below needs a newer list request.
        val getsBeforeDelete = gets.get()
        row(activity, "other-hwid").findViewById<View>(R.id.btn_delete_device).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("deletion") { ShadowToast.getTextOfLatestToast() == "Устройство удалено" }
        // Waits for a fresh list request and for the refresh spinner to stop.
        waitUntil("reload") { gets.get() > getsBeforeDelete && !activity.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.swipe_refresh_devices).isRefreshing }
        assertEquals(listOf(currentHwid), rows(activity).map { it.findViewById<TextView>(R.id.tv_device_hwid).text.toString().removePrefix("HWID: ") })
        // The cache now holds the reloaded list.
        assertEquals(listOf(currentHwid), DevicesCacheStore.getSnapshot()!!.devices.map { it.hwid })
        // Destroys the first activity before the server goes down, so only the second activity
        // sees the failure.
        first.pause().stop().destroy()

        server.shutdown()
        // With the server down the reload fails: the note and the toast report it, and the single
        // cached device is still listed.
        val second = Robolectric.buildActivity(DevicesActivity::class.java).setup().get()
        val note = second.findViewById<TextView>(R.id.tv_devices_cache_note)
        waitUntil("failure note") { note.text.startsWith("Не удалось обновить список устройств") }
        assertEquals(View.VISIBLE, note.visibility)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Не удалось обновить устройства"))
        assertEquals(1, rows(second).size)
    }
}
