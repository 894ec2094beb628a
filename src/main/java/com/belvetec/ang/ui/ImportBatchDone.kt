/*
 * Reports a batch import result and hides loading in every case.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.R

internal fun MainActivity.importBatchDone(count: Int, countSub: Int) {
    // Config count is checked first, so count 3 with countSub 1 takes this branch.
    if (count > 0) {
        toast(getString(R.string.title_import_config_count, count))
        mainViewModel.reloadServerList()
        renderSelectedServer()
    } else if (countSub > 0) {
        reloadServerViews()
    } else {
        toastError(R.string.toast_failure)
    }
    hideLoading()
}
