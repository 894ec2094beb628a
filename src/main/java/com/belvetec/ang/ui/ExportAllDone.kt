/*
 * Reports how many configs were exported and hides the loading indicator in every case.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.R

internal fun MainActivity.exportAllDone(count: Int) {
    // A count of zero is reported as a failure rather than as "0 exported".
    if (count > 0) {
        toast(getString(R.string.title_export_config_count, count))
    } else {
        toastError(R.string.toast_failure)
    }
    hideLoading()
}
