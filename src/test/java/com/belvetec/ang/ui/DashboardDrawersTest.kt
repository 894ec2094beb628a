/*
 * Checks the dashboard drawers in the Russian locale against the base class's MockWebServer. It
 * covers the tariff drawer's payments and whitelist card, the profile drawer's navigation, logout
 * and account deletion, the language switch, the password change dialog and the Telegram reminder.
 * Extra backend paths are answered here, and request bodies recorded in calls are read back to
 * check what the app sent. Most actions finish asynchronously, so results are awaited with waitFor
 * before any assertion.
 */
package com.belvetec.ang.ui

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.belvetec.ang.R
import com.belvetec.ang.handler.AuthSessionManager
import com.belvetec.ang.handler.AuthStore
import com.google.gson.JsonParser
import java.util.Locale
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

// J10 to J13: the tariff, profile and devices drawers and their dialogs.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "ru")
class DashboardDrawersTest : DashboardTestBase() {
    /**
     * Captured when the test instance is built and restored after each test, because switching
     * language can change the JVM default locale seen by later tests.
     */
    private val locale = Locale.getDefault()

    /**
     * 2L shl 30 and 10L shl 30 are 2 GiB used of a 10 GiB limit. The payment answer points its
     * confirmation URL back at this server.
     */
    override fun answer(path: String, body: String): MockResponse? = when (path) {
        "/config/state" -> json("""{"config_key":"whitelist","status":"active","used_bytes":${2L shl 30},"limit_bytes":${10L shl 30}}""")
        "/billing/create-payment" -> json("""{"payment_id":"p1","status":"pending","confirmation_url":"${backend.url("/pay/p1")}"}""")
        "/account/delete", "/auth/password/reset/start", "/auth/password/reset/check" -> json("{}")
        "/auth/password/reset/confirm" -> json("""{"access_token":"token-2"}""")
        else -> null
    }

    @After
    fun restoreLocale() = Locale.setDefault(locale)

    /**
     * Parses the body of the create-payment call at index n, counting from 0, as a JSON object.
     */
    private fun payment(n: Int) = JsonParser.parseString(calls.filter { it.first == "/billing/create-payment" }[n].second).asJsonObject

    /**
     * Consumes the next started intent, so each call sees only intents started since the previous
     * one.
     */
    private fun nextStarted(): Intent? = shadowOf(activity).nextStartedActivity

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun tariffDrawerBuysATermAndWhitelistTrafficAndShowsTheWhitelistCard() {
        open()
        click(R.id.btn_open_tariff)
        // The 10 GiB limit minus 2 GiB used leaves 8 of 10.
        waitFor("the whitelist card") { text(R.id.tv_tariff_whitelist_value) == "8 из 10 ГБ" }
        // The base account's only subscription is EXPIRED, so the status reads not active.
        assertEquals("Не активна", text(R.id.tv_tariff_status_value))

        click(R.id.btn_tariff_3m)
        waitFor("the payment page") { ShadowToast.getTextOfLatestToast() == "Открываем оплату: 3 месяца" }
        // The payment page is opened from the confirmation URL in the answer.
        assertEquals(backend.url("/pay/p1").toString(), nextStarted()!!.dataString)
        // The three-month term is sent as 549.00 for 90 days with the subscription product type.
        assertEquals("549.00", payment(0)["amount_value"].asString)
        assertEquals(90, payment(0)["days"].asInt)
        assertEquals("subscription", payment(0)["product_type"].asString)

        click(R.id.btn_whitelist_50gb)
        // Waits for both the second request and its started intent, since either may come first.
        waitFor("the second payment") { calls.count { it.first == "/billing/create-payment" } == 2 && nextStarted() != null }
        assertEquals("whitelist_traffic", payment(1)["product_type"].asString)
        // 50L shl 30 is 50 GiB, or 53,687,091,200 bytes.
        assertEquals(50L shl 30, payment(1)["traffic_bytes"].asLong)
    }

    @Test
    fun profileDrawerOpensDevicesLicencesAndLogsOut() {
        open()
        click(R.id.btn_open_profile)
        assertEquals("@a", text(R.id.tv_profile_drawer_title))
        // Each entry starts an activity; nextStarted() consumes it, so the next assertion sees
        // only the one that follows.
        click(R.id.item_profile_devices)
        assertEquals(DevicesActivity::class.java.name, nextStarted()!!.component!!.className)
        click(R.id.btn_profile_legal)
        assertEquals(OpenSourceLicensesActivity::class.java.name, nextStarted()!!.component!!.className)
        // Logout clears the session and returns to AuthActivity.
        click(R.id.btn_profile_logout)
        assertEquals(AuthActivity::class.java.name, nextStarted()!!.component!!.className)
        assertFalse(AuthSessionManager.hasSession())
    }

    @Test
    fun deleteAccountAsksFirstThenDeletesAndSignsOut() {
        open()
        click(R.id.btn_profile_delete_account)
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        click(R.id.btn_profile_delete_account)
        // The first dialog was cancelled, so no delete request may have gone out before the second
        // dialog is confirmed.
        assertTrue(calls.none { it.first == "/account/delete" })
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the sign-out") { activity.isFinishing }
        // The request carries the literal word DELETE; the activity then finishes and opens
        // AuthActivity with the session cleared.
        assertEquals("""{"confirm":"DELETE"}""", calls.single { it.first == "/account/delete" }.second)
        assertEquals(AuthActivity::class.java.name, nextStarted()!!.component!!.className)
        assertFalse(AuthSessionManager.hasSession())
    }

    @Test
    fun languageSwitchShowsTheOtherStrings() {
        open()
        assertEquals("Мой тариф", text(R.id.btn_open_tariff))
        // Tapping a language applies it, so the same button now reads in English and the check
        // marks follow.
        click(R.id.item_profile_language)
        click(R.id.item_language_en)
        waitFor("the English screen") { text(R.id.btn_open_tariff) == "My plan" }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tv_language_en_check).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tv_language_ru_check).visibility)

        // The picker sheet switches back.
        activity.findViewById<View>(R.id.item_profile_language).performLongClick()
        // The long click opens a picker sheet; idling lets it show before its rows are read.
        shadowOf(Looper.getMainLooper()).idle()
        val rows = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recycler_languages)
        // Row 0 has no check mark while English is active, and clicking it restores Russian, so
        // row 0 is Russian and row 1 is English.
        assertEquals(listOf(View.GONE, View.VISIBLE), (0..1).map { rows.getChildAt(it).findViewById<View>(R.id.tv_language_check).visibility })
        rows.getChildAt(0).performClick()
        waitFor("the Russian screen") { text(R.id.btn_open_tariff) == "Мой тариф" }
    }

    @Test
    fun changePasswordChecksTheCodeThenStoresTheNewToken() {
        open()
        // A long click on the drawer title opens the password change dialog for the account's
        // email.
        activity.findViewById<TextView>(R.id.tv_profile_drawer_title).performLongClick()
        val dialog = dialog()
        dialog.findViewById<TextView>(R.id.btn_reset_send_code)!!.performClick()
        waitFor("the code") { ShadowToast.getTextOfLatestToast() == "Код отправлен на a@b.c" }
        dialog.findViewById<EditText>(R.id.et_reset_password)!!.setText("secret77")
        dialog.findViewById<TextView>(R.id.btn_reset_confirm)!!.performClick()
        // Confirming without a code fails before any request, so no check call is recorded.
        assertEquals("Введите код подтверждения", dialog.findViewById<TextView>(R.id.tv_reset_code_error)!!.text.toString())
        assertTrue(calls.none { it.first == "/auth/password/reset/check" })

        dialog.findViewById<EditText>(R.id.et_reset_code)!!.setText("123456")
        dialog.findViewById<TextView>(R.id.btn_reset_confirm)!!.performClick()
        waitFor("the new token") { AuthStore.authToken == "token-2" }
        // The confirm body carries the email, the typed code and the new password, and the
        // returned access token replaces token-1 in AuthStore.
        assertEquals("""{"email":"a@b.c","code":"123456","new_password":"secret77"}""", calls.single { it.first == "/auth/password/reset/confirm" }.second)
    }

    @Test
    fun telegramReminderOpensTheLinkOnlyOnConfirm() {
        open()
        click(R.id.btn_profile_contact)
        // Cancelling the reminder opens nothing.
        dialog().findViewById<TextView>(R.id.tv_dialog_cancel)!!.performClick()
        assertNull(nextStarted())
        click(R.id.btn_whitelist_open_bot)
        // Confirming opens the bot URL string resource in an ACTION_VIEW intent.
        dialog().findViewById<TextView>(R.id.btn_dialog_confirm)!!.performClick()
        val intent = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(activity.getString(R.string.drawers_telegram_bot_url), intent.dataString)
    }
}
