/*
 * Shows a fixed toast for the no-active-subscription case.
 */
package com.belvetec.ang.ui

internal fun MainActivity.toastNoActiveSubscription() {
    toast("Нет активной подписки. Откройте «Мой тариф».")
}
