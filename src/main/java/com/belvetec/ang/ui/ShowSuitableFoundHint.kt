/*
 * Sets the connecting hint to the localized auto-suitable-found string resource.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.R

fun MainActivity.showSuitableFoundHint() {
    setConnectingHint(getString(R.string.dashboard_auto_suitable_found))
}
