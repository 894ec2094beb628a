/*
 * Finishes an invalid-config deletion by reloading the server list, redrawing the selection,
 * showing the removed count and hiding loading.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.R

internal fun MainActivity.delInvalidConfigDone(count: Int) {
    mainViewModel.reloadServerList()
    renderSelectedServer()
    toast(getString(R.string.title_del_config_count, count))
    hideLoading()
}
