/*
 * Hands unauthorized logout straight to performUnauthorizedLogout.
 */
package com.belvetec.ang.ui

internal fun MainActivity.unauthorizedLogout() {
    performUnauthorizedLogout()
}
