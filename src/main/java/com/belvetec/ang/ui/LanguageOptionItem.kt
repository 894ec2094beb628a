/*
 * Row data for the language list: code decides selection, and the other fields are shown as text.
 */
package com.belvetec.ang.ui

data class LanguageOptionItem(
    val code: String,
    val flag: String,
    val title: String,
    val subtitle: String
)
