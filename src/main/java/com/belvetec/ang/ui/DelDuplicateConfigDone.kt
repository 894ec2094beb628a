/*
 * Finishes a duplicate-config deletion by reloading servers, redrawing the selection, reporting
 * the count and hiding loading.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.R

internal fun MainActivity.delDuplicateConfigDone(count: Int) {
    mainViewModel.reloadServerList()
    renderSelectedServer()
    toast(getString(R.string.title_del_duplicate_config_count, count))
    hideLoading()
}
