/*
 * Clears the session revalidation flag and updates nothing else.
 */
package com.belvetec.ang.ui

internal fun MainActivity.unauthorizedRevalidationEnd() {
    authSessionRevalidationInProgress = false
}
