/*
 * Exercises the dashboard's config actions popup in the Russian locale: importing from the
 * clipboard, exporting, deleting everything, duplicates or failed entries, and updating
 * subscriptions. Each action is picked by its localized title and awaited through the toast it
 * shows. The server list in mainViewModel is checked afterwards. The base class supplies the
 * signed-in dashboard and its MockWebServer, which here also serves two share links at /extra-sub.
 */
package com.belvetec.ang.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.belvetec.ang.R
import com.belvetec.ang.dto.SubscriptionItem
import com.belvetec.ang.handler.MmkvManager
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

// J14: the config actions menu on the dashboard.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "ru")
class ConfigActionsTest : DashboardTestBase() {
    /**
     * Two share links whose fragments after '#' give the names Alpha and Beta that the tests
     * check.
     */
    private val alpha = "vless://0b6a3c52-8e0f-4a57-9d7e-0c3f1d2e4a11@127.0.0.1:10443?type=tcp&security=none#Alpha"
    private val beta = "trojan://secret@127.0.0.1:10444?security=none#Beta"

    override fun answer(path: String, body: String): MockResponse? =
        if (path == "/extra-sub") json("$alpha\n$beta") else null

    private val clipboard get() = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    private fun names() = activity.mainViewModel.serversCache.map { it.profile.remarks }

    /** Picks a menu entry and waits for its toast. */
    private fun action(title: Int, toast: String) {
        // Clears earlier toasts so a previous action's message cannot satisfy the wait below.
        ShadowToast.reset()
        click(R.id.btn_config_actions)
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // Finds the entry by its title in the current locale; single() fails when none or several
        // entries match.
        val item = (0 until menu.menu.size()).map { menu.menu.getItem(it) }.single { it.title == activity.getString(title) }
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(item)
        // Delete all asks for confirmation, so its positive button is pressed before waiting.
        if (title == R.string.drawers_action_delete_all) {
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        waitFor(toast) { ShadowToast.getTextOfLatestToast() == toast }
    }

    private fun importClipboard(text: String, toast: String) {
        clipboard.setPrimaryClip(ClipData.newPlainText("", text))
        action(R.string.drawers_action_import_clipboard, toast)
    }

    @Test
    fun importExportAndDeleteAll() {
        open()
        // An empty clipboard imports nothing and reports a failure.
        importClipboard("", "Не удалось выполнить")
        importClipboard("$alpha\n$beta", "Импортировано конфигураций: 2")
        assertEquals(listOf("Alpha", "Beta"), names())

        // Clearing the clipboard first ensures the text read back was written by the export.
        clipboard.setPrimaryClip(ClipData.newPlainText("", ""))
        action(R.string.drawers_action_export_all, "Скопировано в буфер обмена: 2")
        val exported = clipboard.primaryClip!!.getItemAt(0).text.toString().lines()
        assertEquals(listOf("Alpha", "Beta"), exported.map { it.substringAfterLast('#') })

        action(R.string.drawers_action_delete_all, "Удалено конфигураций: 2")
        assertEquals(emptyList<String>(), names())
    }

    @Test
    fun deleteDuplicatesKeepsOneAndDeleteInvalidDropsFailedPings() {
        open()
        importClipboard(alpha, "Импортировано конфигураций: 1")
        // Alpha is now stored twice, three entries in all; removing duplicates leaves one of each.
        importClipboard("$alpha\n$beta", "Импортировано конфигураций: 2")
        action(R.string.drawers_action_delete_duplicates, "Удалено дубликатов: 1")
        assertEquals(listOf("Alpha", "Beta"), names())

        // A delay of -1 on the second entry, Beta, marks it as failed, so delete-invalid removes
        // only Beta.
        MmkvManager.encodeServerTestDelayMillis(activity.mainViewModel.serversCache[1].guid, -1L)
        action(R.string.drawers_action_delete_invalid, "Удалено конфигураций: 1")
        assertEquals(listOf("Alpha"), names())
    }

    @Test
    fun updateSubscriptionsReportsItsCounts() {
        open()
        // Registers a subscription under the id extra whose URL serves the two links, so the
        // update reports 2 and both links land in that subscription's list.
        MmkvManager.encodeSubscription("extra", SubscriptionItem("Extra", backend.url("/extra-sub").toString(), true))
        action(R.string.drawers_action_update_subscriptions, "Обновлено конфигураций: 2")
        assertEquals(listOf("Alpha", "Beta"), MmkvManager.decodeServerList("extra").mapNotNull { MmkvManager.decodeServerConfig(it)?.remarks })
    }
}
