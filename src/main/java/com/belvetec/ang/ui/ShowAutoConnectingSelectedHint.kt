/*
 * Sets the connecting hint to the localized auto-connecting-selected string resource.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.R

fun MainActivity.showAutoConnectingSelectedHint() {
    setConnectingHint(getString(R.string.dashboard_auto_connecting_selected))
}
