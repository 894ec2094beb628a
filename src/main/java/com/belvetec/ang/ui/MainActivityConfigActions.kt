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
 * btn_config_actions opens one menu; each action runs off the main thread and hands its result to
 * the written callback, which hides the loading.
 */
internal fun MainActivity.setupConfigActions() {
    findViewById<View>(R.id.btn_config_actions).setOnClickListener { anchor ->
        val popup = PopupMenu(this, anchor)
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

private fun MainActivity.importConfigsFromClipboard() {
    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val text = clipboard.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(this)?.toString()
    showLoading()
    lifecycleScope.launch(Dispatchers.IO) {
        importBatchConfigInBackground(text)
    }
}

private fun MainActivity.updateAllSubscriptions() {
    showLoading()
    lifecycleScope.launch(Dispatchers.IO) {
        val result = AngConfigManager.updateConfigViaSubAll()
        withContext(Dispatchers.Main) {
            showSubscriptionUpdateResult(result)
        }
    }
}

private fun MainActivity.exportAllConfigs() {
    val guids = mainViewModel.serversCache.map { it.guid }
    showLoading()
    lifecycleScope.launch(Dispatchers.IO) {
        val count = AngConfigManager.exportConfigsToClipboard(this@exportAllConfigs, guids)
        withContext(Dispatchers.Main) {
            exportAllDone(count)
        }
    }
}

private fun MainActivity.confirmDeleteAllConfigs() {
    AlertDialog.Builder(this)
        .setMessage(R.string.drawers_delete_all_confirm)
        .setPositiveButton(R.string.drawers_delete_account_confirm) { _, _ ->
            showLoading()
            lifecycleScope.launch(Dispatchers.IO) {
                val ret = MmkvManager.removeAllServer()
                withContext(Dispatchers.Main) {
                    DelAllConfigDone(this@confirmDeleteAllConfigs, ret).execute()
                }
            }
        }
        .setNegativeButton(R.string.drawers_cancel, null)
        .show()
}

private fun MainActivity.deleteDuplicateConfigs() {
    showLoading()
    lifecycleScope.launch(Dispatchers.IO) {
        val count = AngConfigManager.removeDuplicateServer()
        withContext(Dispatchers.Main) {
            delDuplicateConfigDone(count)
        }
    }
}

private fun MainActivity.deleteInvalidConfigs() {
    showLoading()
    lifecycleScope.launch(Dispatchers.IO) {
        val count = AngConfigManager.removeInvalidServer()
        withContext(Dispatchers.Main) {
            delInvalidConfigDone(count)
        }
    }
}
