/*
 * Shows an error toast and hides loading after a failed batch import.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.R

internal fun MainActivity.onImportBatchConfigFailed (
) {
    toastError(R.string.toast_failure)
    hideLoading()
}
