/*
 * Fetches the latest app release, returning null when the fetch throws.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.handler.AppRelease
import com.belvetec.ang.handler.AppUpdateManager

internal class AppReleaseFetch {

    fun execute(): AppRelease? =
        runCatching {
            AppUpdateManager.fetch()
        }.getOrNull()
}
