/*
 * Builds the config actions menu on the main screen and runs the chosen action. Menu items are
 * keyed by their position in a list of title and action pairs. Most actions go through
 * runConfigAction, which shows the loading, does the work on the IO dispatcher in the activity's
 * lifecycle scope, then passes the result to a MainActivity callback on the main thread. Deleting
 * all configs asks for confirmation first.
 */
package com.belvetec.ang.ui

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.PopupMenu

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope

import com.belvetec.ang.R
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.MmkvManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * btn_config_actions opens one menu; each action's work runs off the main thread, and a callback on
 * the main thread shows the result and hides the loading.
 */
internal fun MainActivity.setupConfigActions() {
    findViewById<View>(R.id.btn_config_actions).setOnClickListener { anchor ->
        val popup = PopupMenu(this, anchor)
        // The position in this list becomes both the item id and the menu order, so the click
        // listener can index the list by itemId; reordering entries only reorders the menu.
        val actions = listOf(
            R.string.drawers_action_import_clipboard to { importConfigsFromClipboard() },
            R.string.drawers_action_update_subscriptions to { updateAllSubscriptions() },
            R.string.drawers_action_export_all to { exportAllConfigs() },
            R.string.drawers_action_delete_all to { confirmDeleteAllConfigs() },
            R.string.drawers_action_delete_duplicates to { deleteDuplicateConfigs() },
            R.string.drawers_action_delete_invalid to { deleteInvalidConfigs() },
        )
        actions.forEachIndexed { index, (title, _) -> popup.menu.add(0, index, index, title) }
        popup.setOnMenuItemClickListener { item ->
            actions[item.itemId].second()
            true
        }
        popup.show()
    }
}

/**
 * The clip text is read on the main thread before launching; no clip or an empty clip gives null,
 * which is passed on as is.
 */
private fun MainActivity.importConfigsFromClipboard() {
    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val text = clipboard.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(this)?.toString()
    showLoading()
    lifecycleScope.launch(Dispatchers.IO) {
        importBatchConfigInBackground(text)
    }
}

/**
 * Shows the loading, runs work off the main thread and hands its result to done on the main thread.
 */
private fun <T> MainActivity.runConfigAction(work: suspend () -> T, done: MainActivity.(T) -> Unit) {
    showLoading()
    lifecycleScope.launch(Dispatchers.IO) {
        val result = work()
        withContext(Dispatchers.Main) { done(result) }
    }
}

private fun MainActivity.updateAllSubscriptions() =
    runConfigAction({ AngConfigManager.updateConfigViaSubAll() }) { showSubscriptionUpdateResult(it) }

private fun MainActivity.exportAllConfigs() {
    // The guid list is taken from serversCache on the main thread before the IO work starts, so
    // the export uses that snapshot.
    val guids = mainViewModel.serversCache.map { it.guid }
    runConfigAction({ AngConfigManager.exportConfigsToClipboard(this, guids) }) { exportAllDone(it) }
}

private fun MainActivity.confirmDeleteAllConfigs() {
    // Nothing is removed until the positive button is pressed; the removal result then goes to
    // DelAllConfigDone.
    AlertDialog.Builder(this)
        .setMessage(R.string.drawers_delete_all_confirm)
        .setPositiveButton(R.string.drawers_delete_account_confirm) { _, _ ->
            runConfigAction({ MmkvManager.removeAllServer() }) { DelAllConfigDone(this, it).execute() }
        }
        .setNegativeButton(R.string.drawers_cancel, null)
        .show()
}

private fun MainActivity.deleteDuplicateConfigs() =
    runConfigAction({ AngConfigManager.removeDuplicateServer() }) { delDuplicateConfigDone(it) }

private fun MainActivity.deleteInvalidConfigs() =
    runConfigAction({ AngConfigManager.removeInvalidServer() }) { delInvalidConfigDone(it) }
