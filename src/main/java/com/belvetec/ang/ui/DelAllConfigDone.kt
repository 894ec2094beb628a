package com.belvetec.ang.ui

import com.belvetec.ang.R

/**
 * Runs after deleting all configs; count is the deleted count shown in the toast.
 */
internal class DelAllConfigDone(
    private val activity: MainActivity,
    private val count: Int
) {

    fun execute() {

        activity.mainViewModel.reloadServerList()

        activity.renderSelectedServer()

        activity.toast(
            activity.getString(
                R.string.title_del_config_count,
                count
            )
        )

        activity.hideLoading()
    }
}
