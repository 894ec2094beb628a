/*
 * Shows a short toast from any Context in one call.
 */
package com.belvetec.ang.extension

import android.content.Context
import android.widget.Toast

fun Context.toast(message: CharSequence) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}
