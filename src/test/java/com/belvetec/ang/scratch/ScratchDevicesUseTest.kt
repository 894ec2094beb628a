package com.belvetec.ang.scratch

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belvetec.ang.R
import com.belvetec.ang.handler.AuthApiClient
import com.belvetec.ang.handler.AuthStore
import com.belvetec.ang.ui.DevicesActivity
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScratchDevicesUseTest {
    private fun idleFor(ms: Long) { val end = System.currentTimeMillis() + ms; while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) } }
    private fun dump(a: DevicesActivity, label: String) {
        val r = a.findViewById<RecyclerView>(R.id.recycler_devices)
        r.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY)); r.layout(0, 0, 1080, 4000)
        println("== $label")
        for (i in 0 until r.childCount) { val v = r.getChildAt(i); println("ROW " + listOf(R.id.tv_device_title, R.id.tv_device_platform, R.id.tv_device_hwid, R.id.tv_device_created).joinToString(" | ") { v.findViewById<TextView>(it).text } + " current=" + (v.findViewById<View>(R.id.tv_device_current).visibility == View.VISIBLE)) }
        println("NOTE vis=" + a.findViewById<View>(R.id.tv_devices_cache_note).visibility + " " + a.findViewById<TextView>(R.id.tv_devices_cache_note).text + " EMPTY=" + a.findViewById<View>(R.id.card_devices_empty).visibility)
        println("TOAST " + ShadowToast.getTextOfLatestToast())
    }
    @Test
    fun run() {
        AuthStore.backendUrl = "http://127.0.0.1:18931"
        AuthStore.authToken = runBlocking { AuthApiClient().loginWithPassword("dev@test.io", "secret12") }.accessToken
        val c = Robolectric.buildActivity(DevicesActivity::class.java).setup(); val a = c.get()
        idleFor(3000); dump(a, "first load")
        val r = a.findViewById<RecyclerView>(R.id.recycler_devices)
        (0 until r.childCount).map { r.getChildAt(it) }.first { it.findViewById<TextView>(R.id.tv_device_hwid).text.toString() == "HWID: phone-2" }.findViewById<View>(R.id.btn_delete_device).performClick()
        val d = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        println("DIALOG " + shadowOf(d).title + " / " + shadowOf(d).message)
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleFor(3000); dump(a, "after delete")
        c.pause().stop().destroy()
        Runtime.getRuntime().exec(arrayOf("kill", "4468")).waitFor()
        Thread.sleep(500)
        val a2 = Robolectric.buildActivity(DevicesActivity::class.java).setup().get()
        idleFor(3000); dump(a2, "server down")
    }
}
