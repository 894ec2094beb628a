/*
 * Immutable row state for the dashboard config selector; only id and title are required.
 */
package com.belvetec.ang.ui

data class DashboardConfigSelectorItem(
    val id: String,
    val title: String,
    val description: String? = null,
    val pingText: String = "",
    val pingMillis: Long = 0L,
    val isPinging: Boolean = false,
    val selected: Boolean = false,
    val isAuto: Boolean = false
)
