/*
 * Drives the dashboard's three side drawers: balance, with tariff and whitelist purchases;
 * devices; and profile, with language, password, update and account actions. setupDashboardDrawers
 * wires the listeners once. populateDashboardDrawers and updateSubscriptionDaysLeft fill the texts
 * and bars from AuthStore and the cached whitelist state. Network work runs in the activity's
 * lifecycleScope, and results reach the views on the main thread. Cancellation is rethrown; other
 * exceptions become toasts, field errors or failure callbacks.
 */
package com.belvetec.ang.ui

import android.content.Intent
import android.content.res.Configuration
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.doOnLayout
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager

import com.belvetec.ang.R
import com.belvetec.ang.databinding.BottomSheetLanguagePickerBinding
import com.belvetec.ang.databinding.DialogPasswordResetBinding
import com.belvetec.ang.databinding.DialogTelegramVpnReminderBinding
import com.belvetec.ang.databinding.ViewDashboardBalanceDrawerBinding
import com.belvetec.ang.databinding.ViewDashboardDevicesDrawerBinding
import com.belvetec.ang.databinding.ViewDashboardProfileDrawerBinding
import com.belvetec.ang.dto.ConfigStateResponse
import com.belvetec.ang.handler.AccountDisplayName
import com.belvetec.ang.handler.AuthStore
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.util.Utils
import com.google.android.material.bottomsheet.BottomSheetDialog

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Bytes in one GiB, 1,073,741,824, so the 10 GB whitelist option is 10,737,418,240 bytes;
 * formatGib divides by the same value.
 */
private const val GIB = 1024L * 1024L * 1024L

// The purchase options, one list each: title, term in days (null = forever) or traffic, amount in RUB.
private fun MainActivity.tariffPurchaseOptions(): List<MainActivity.TariffPurchaseOption> = listOf(
    MainActivity.TariffPurchaseOption(getString(R.string.lbl_tariff_1m), 30, "199.00"),
    MainActivity.TariffPurchaseOption(getString(R.string.lbl_tariff_3m), 90, "549.00"),
    MainActivity.TariffPurchaseOption(getString(R.string.lbl_tariff_6m), 180, "999.00"),
    MainActivity.TariffPurchaseOption(getString(R.string.lbl_tariff_12m), 365, "1790.00"),
    MainActivity.TariffPurchaseOption(getString(R.string.lbl_tariff_forever), null, "4990.00"),
)

/**
 * Traffic sizes are in bytes; the order must match whitelistButtons in setupDashboardDrawers,
 * since the two are paired by position.
 */
private fun MainActivity.whitelistPurchaseOptions(): List<MainActivity.WhitelistPurchaseOption> = listOf(
    MainActivity.WhitelistPurchaseOption(getString(R.string.lbl_whitelist_10gb), 10 * GIB, "99.00"),
    MainActivity.WhitelistPurchaseOption(getString(R.string.lbl_whitelist_50gb), 50 * GIB, "399.00"),
    MainActivity.WhitelistPurchaseOption(getString(R.string.lbl_whitelist_100gb), 100 * GIB, "699.00"),
)

// The term bar is full with a month or more left.
private const val TERM_BAR_DAYS = 30
/**
 * Milliseconds in a day, 86,400,000, used for the rounding in subscriptionDaysLeft.
 */
private const val DAY_MS = 24L * 60L * 60L * 1000L

/**
 * Each call binds to the drawer views already in the layout rather than inflating new ones, so
 * every caller changes the same on-screen views.
 */
private fun MainActivity.balanceDrawer() = ViewDashboardBalanceDrawerBinding.bind(findViewById(R.id.drawer_balance))
private fun MainActivity.devicesDrawer() = ViewDashboardDevicesDrawerBinding.bind(findViewById(R.id.drawer_devices))
private fun MainActivity.profileDrawer() = ViewDashboardProfileDrawerBinding.bind(findViewById(R.id.drawer_profile))

/**
 * Opens one drawer and closes the other two.
 */
private fun MainActivity.openDrawer(id: Int) {
    // Only the drawer whose id matches stays visible; an id outside these three hides all of them.
    listOf(R.id.drawer_balance, R.id.drawer_devices, R.id.drawer_profile).forEach {
        findViewById<View>(it).isVisible = it == id
    }
}

private fun MainActivity.closeDrawer(id: Int) {
    findViewById<View>(id).isVisible = false
}

/**
 * Attaches the drawer listeners, then ends with populateDashboardDrawers so the drawers hold
 * current text before the first open.
 */
internal fun MainActivity.setupDashboardDrawers() {
    val balance = balanceDrawer()
    val devices = devicesDrawer()
    val profile = profileDrawer()

    findViewById<View>(R.id.btn_open_tariff).setOnClickListener { openTariffDrawer() }
    findViewById<View>(R.id.btn_open_profile).setOnClickListener {
        // Refilled before opening so the account title and language checkmarks reflect any change
        // since the last fill.
        populateDashboardDrawers()
        openDrawer(R.id.drawer_profile)
    }

    balance.btnBalanceDrawerClose.setOnClickListener { closeDrawer(R.id.drawer_balance) }
    val tariffButtons = listOf(balance.btnTariff1m, balance.btnTariff3m, balance.btnTariff6m, balance.btnTariff12m, balance.btnTariffForever)
    // zip pairs buttons and options by position and stops at the shorter list, so an extra button
    // would get no listener.
    tariffButtons.zip(tariffPurchaseOptions()).forEach { (button, option) ->
        button.setOnClickListener { buyTariff(option) }
    }
    val whitelistButtons = listOf(balance.btnWhitelist10gb, balance.btnWhitelist50gb, balance.btnWhitelist100gb)
    whitelistButtons.zip(whitelistPurchaseOptions()).forEach { (button, option) ->
        button.setOnClickListener { buyWhitelist(option) }
    }
    balance.btnWhitelistOpenBot.setOnClickListener { openTelegramLink(getString(R.string.drawers_telegram_bot_url)) }

    devices.btnDevicesDrawerClose.setOnClickListener { closeDrawer(R.id.drawer_devices) }

    profile.tvProfileDrawerHandle.setOnClickListener { closeDrawer(R.id.drawer_profile) }
    // The drawer has no button of its own for the password: a long press on the account title opens it.
    profile.tvProfileDrawerTitle.setOnLongClickListener {
        showChangePasswordDialog()
        true
    }
    profile.itemProfileLanguage.setOnClickListener {
        profile.layoutLanguageExpand.isVisible = !profile.layoutLanguageExpand.isVisible
    }
    // A long press opens the same choice as a picker sheet.
    profile.itemProfileLanguage.setOnLongClickListener {
        showLanguagePicker()
        true
    }
    profile.itemLanguageRu.setOnClickListener { switchAppLanguage("ru") }
    profile.itemLanguageEn.setOnClickListener { switchAppLanguage("en") }
    profile.itemProfileDevices.setOnClickListener { startActivity(Intent(this, DevicesActivity::class.java)) }
    profile.itemProfileTariffs.setOnClickListener { openTariffDrawer() }
    profile.btnProfileContact.setOnClickListener { openTelegramLink(getString(R.string.drawers_contact_url)) }
    profile.btnProfileDiagnostics.setOnClickListener { lifecycleScope.launch { startupDiagnosticsExport() } }
    profile.btnProfileLegal.setOnClickListener { startActivity(Intent(this, OpenSourceLicensesActivity::class.java)) }
    profile.btnProfileUpdate.setOnClickListener { checkAppUpdate() }
    profile.btnProfileLogout.setOnClickListener { performUnauthorizedLogout() }
    profile.btnProfileDeleteAccount.setOnClickListener { confirmDeleteAccount() }

    populateDashboardDrawers()
}

private fun MainActivity.openTariffDrawer() {
    // The term text and bar are set first, and the drawer is shown from cached data. Only then is
    // the whitelist state requested, so the card updates again when that request finishes.
    updateSubscriptionDaysLeft()
    populateDashboardDrawers()
    openDrawer(R.id.drawer_balance)
    refreshWhitelistStateCard()
}

fun MainActivity.populateDashboardDrawers() {
    val balance = balanceDrawer()
    // A missing or unreadable end date counts as zero days, so the status shows inactive, the same
    // as for an expired one.
    val active = (subscriptionDaysLeft() ?: 0L) > 0L
    balance.tvTariffStatusValue.text = getString(if (active) R.string.drawers_status_active else R.string.drawers_status_inactive)
    balance.ivTariffStatusIcon.setColorFilter(
        ContextCompat.getColor(this, if (active) R.color.colorSuccess else R.color.colorPingRed)
    )
    val whitelist = lastWhitelistState
    // Without a cached whitelist state, the card shows none and an empty bar until
    // refreshWhitelistStateCard supplies one.
    if (whitelist != null) {
        renderWhitelistStateCard(whitelist)
    } else {
        balance.tvTariffWhitelistValue.text = getString(R.string.drawers_whitelist_none)
        setProgressFill(balance.layoutTariffWhitelistProgress, balance.viewTariffWhitelistProgressFill, 0f)
    }

    val profile = profileDrawer()
    profile.tvProfileDrawerTitle.text = AccountDisplayName.resolve(
        AuthStore.email,
        AuthStore.telegramId,
        AuthStore.lastFlow,
        getString(R.string.drawers_profile_fallback)
    )
    // currentAppLanguage maps every non-English locale to ru, so exactly one checkmark is shown.
    val language = currentAppLanguage()
    profile.tvLanguageRuCheck.isVisible = language == "ru"
    profile.tvLanguageEnCheck.isVisible = language == "en"
}

fun MainActivity.updateSubscriptionDaysLeft() {
    val balance = balanceDrawer()
    val daysLeft = subscriptionDaysLeft()
    balance.tvTariffTermValue.text = if (daysLeft != null && daysLeft > 0L) {
        getString(R.string.drawers_days_left, daysLeft.toInt())
    } else {
        getString(R.string.drawers_days_none)
    }
    // The bar shows the share of a 30-day month that is left, clamped to 0..1: 12 days give 0.4,
    // 45 days give 1, and null or a negative count gives 0.
    setProgressFill(balance.layoutTariffTermProgress, balance.viewTariffTermProgressFill, ((daysLeft ?: 0L).toFloat() / TERM_BAR_DAYS).coerceIn(0f, 1f))
}

/**
 * Whole days until AuthStore.activeUntil, rounded up; negative once it has passed, null when it
 * is missing or unreadable. The forms read are those AccountSubscription.usable reads.
 */
private fun subscriptionDaysLeft(): Long? {
    // Parsing tries an ISO instant with an offset first, then a local date-time read as UTC, then
    // a bare date taken as UTC midnight; the first that succeeds wins.
    val activeUntil = AuthStore.activeUntil?.takeIf { it.isNotBlank() } ?: return null
    val until = runCatching { Instant.parse(activeUntil) }.getOrNull()
        ?: runCatching { LocalDateTime.parse(activeUntil).toInstant(ZoneOffset.UTC) }.getOrNull()
        ?: runCatching { LocalDate.parse(activeUntil).atStartOfDay().toInstant(ZoneOffset.UTC) }.getOrNull()
        ?: return null
    val leftMs = until.toEpochMilli() - System.currentTimeMillis()
    // Adding DAY_MS - 1 before floorDiv rounds up: 1.5 days left gives 2, one millisecond left
    // gives 1, one millisecond past gives 0, and a full day past gives -1.
    return Math.floorDiv(leftMs + DAY_MS - 1, DAY_MS)
}

/**
 * The fill view takes the fraction of the bar's inner width; ContentProgressLayout gives it the
 * bar's inner height.
 */
private fun setProgressFill(bar: ContentProgressLayout, fill: View, fraction: Float) {
    // doOnLayout runs at once if the bar is already laid out, otherwise after its next layout, so
    // the width it reads comes from a finished layout. Example: a 300 px bar with 10 px padding on
    // each side and a fraction of 0.4 gives a 112 px fill.
    bar.doOnLayout {
        fill.updateLayoutParams { width = ((it.width - it.paddingLeft - it.paddingRight) * fraction).toInt() }
    }
}

fun MainActivity.renderWhitelistStateCard(state: ConfigStateResponse) {
    // States for any other config key are ignored, and the card stays as it was.
    if (state.configKey != "whitelist") return
    val balance = balanceDrawer()
    // A limit of zero or less is shown as no whitelist traffic, with an empty bar.
    if (state.limitBytes <= 0L) {
        balance.tvTariffWhitelistValue.text = getString(R.string.drawers_whitelist_none)
        setProgressFill(balance.layoutTariffWhitelistProgress, balance.viewTariffWhitelistProgressFill, 0f)
        return
    }
    // Usage past the limit is clamped, so the amount left never goes negative. Example: with a 10
    // GiB limit and 2.5 GiB used, 7.5 GiB is left, shown as 7.5 of 10 with the bar at 0.75.
    val leftBytes = (state.limitBytes - state.usedBytes).coerceAtLeast(0L)
    balance.tvTariffWhitelistValue.text = getString(
        R.string.drawers_whitelist_left,
        formatGib(leftBytes),
        formatGib(state.limitBytes)
    )
    setProgressFill(balance.layoutTariffWhitelistProgress, balance.viewTariffWhitelistProgressFill, leftBytes.toFloat() / state.limitBytes)
}

private fun formatGib(bytes: Long): String {
    val gib = bytes.toDouble() / GIB
    // Whole GiB amounts print without decimals, so 10 GiB prints as 10. Other amounts get one
    // decimal in the default locale's format, so 7.5 GiB can print as 7,5 after switching to
    // Russian.
    return if (gib % 1.0 == 0.0) gib.toLong().toString() else String.format(Locale.getDefault(), "%.1f", gib)
}

fun MainActivity.refreshWhitelistStateCard() {
    // The token, account revision and selected server's remarks are read on the main thread before
    // the request, and the revision taken now is passed with the result to applyWhitelistState. A
    // missing token is sent as an empty string, and a missing selection sends null as the name.
    val token = AuthStore.authToken.orEmpty()
    val revision = accountRevision
    val selectedName = MmkvManager.getSelectServer()?.let { MmkvManager.decodeServerConfig(it)?.remarks }
    lifecycleScope.launch {
        try {
            val state = withContext(Dispatchers.IO) { authApi.configState(token, selectedName) }
            applyWhitelistState(revision, state)
            refreshSubscriptionStatusFromConfigState(state)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            reportWhitelistStateFailure(e)
        }
    }
}

private fun MainActivity.buyTariff(option: MainActivity.TariffPurchaseOption) {
    val token = AuthStore.authToken.orEmpty()
    showLoading()
    lifecycleScope.launch(Dispatchers.IO) {
        try {
            // The option's days are sent unchanged, so the forever option sends null days.
            val payment = authApi.createBillingPayment(
                token = token,
                amountValue = option.amountValue,
                days = option.days,
                description = option.title
            )
            // A payment without a confirmation URL is turned into an exception, so it takes the
            // failure path like any other error.
            val url = payment.confirmationUrl ?: throw IllegalStateException()
            // The success and failure objects are passed as the withContext block, so they run on
            // the main thread; the failure object receives the caught exception.
            withContext(Dispatchers.Main, OpenTariffPurchaseSuccess(this@buyTariff, url, option))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            withContext(Dispatchers.Main, OpenTariffPurchaseFailure(this@buyTariff, e))
        }
    }
}

private fun MainActivity.buyWhitelist(option: MainActivity.WhitelistPurchaseOption) {
    val token = AuthStore.authToken.orEmpty()
    showLoading()
    lifecycleScope.launch(Dispatchers.IO) {
        try {
            // Unlike the tariff request, no days are sent; the product type and byte count
            // identify the traffic package.
            val payment = authApi.createBillingPayment(
                token = token,
                amountValue = option.amountValue,
                description = option.title,
                productType = "whitelist_traffic",
                trafficBytes = option.trafficBytes
            )
            val url = payment.confirmationUrl ?: throw IllegalStateException()
            withContext(Dispatchers.Main, OpenWhitelistPurchaseSuccess(this@buyWhitelist, url, option))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            withContext(Dispatchers.Main, OpenWhitelistPurchaseFailure(this@buyWhitelist, e))
        }
    }
}

/**
 * Telegram links from the dashboard open only after the reminder is confirmed.
 */
internal fun MainActivity.openTelegramLink(url: String) {
    val binding = DialogTelegramVpnReminderBinding.inflate(layoutInflater)
    val dialog = AlertDialog.Builder(this).setView(binding.root).create()
    // The buttons belong to the inflated layout, not to the dialog builder, so each listener
    // dismisses the dialog itself; the link opens only from the confirm button.
    binding.btnDialogConfirm.setOnClickListener {
        dialog.dismiss()
        Utils.openUri(this, url)
    }
    binding.tvDialogCancel.setOnClickListener { dialog.dismiss() }
    dialog.show()
}

/**
 * Only the first locale in the configuration is checked, so German or any other language reads as
 * ru.
 */
private fun MainActivity.currentAppLanguage(): String =
    if (resources.configuration.locales[0].language == "en") "en" else "ru"

/**
 * Puts the locale on the app's and this screen's resources, then recreates the screen so it is
 * inflated again with the other set of strings.
 */
private fun MainActivity.switchAppLanguage(code: String) {
    // Choosing the current language returns before recreate, so reselecting it does not rebuild
    // the screen.
    if (code == currentAppLanguage()) return
    val locale = Locale.forLanguageTag(code)
    // Setting the default locale also changes String.format output elsewhere, such as the decimal
    // separator in formatGib.
    Locale.setDefault(locale)
    // Both the application's and this activity's resources are updated, so strings looked up
    // through either context match the new locale after recreate.
    listOf(applicationContext.resources, resources).forEach { res ->
        val config = Configuration(res.configuration)
        config.setLocale(locale)
        @Suppress("DEPRECATION")
        res.updateConfiguration(config, res.displayMetrics)
    }
    recreate()
}

private fun MainActivity.showLanguagePicker() {
    val binding = BottomSheetLanguagePickerBinding.inflate(layoutInflater)
    val dialog = BottomSheetDialog(this)
    val items = listOf(
        LanguageOptionItem("ru", "\uD83C\uDDF7\uD83C\uDDFA", "Русский", getString(R.string.drawers_language_ru_subtitle)),
        LanguageOptionItem("en", "\uD83C\uDDEC\uD83C\uDDE7", "English", getString(R.string.drawers_language_en_subtitle)),
    )
    binding.recyclerLanguages.layoutManager = LinearLayoutManager(this)
    // The adapter gets the current code to mark the active entry; a pick dismisses the sheet
    // before switching, because switching recreates the activity.
    binding.recyclerLanguages.adapter = LanguageOptionAdapter(items, currentAppLanguage()) { item ->
        dialog.dismiss()
        switchAppLanguage(item.code)
    }
    dialog.setContentView(binding.root)
    dialog.show()
}

private fun MainActivity.checkAppUpdate() {
    showLoading()
    lifecycleScope.launch {
        // AppReleaseFetch runs on IO. The loading is hidden before either branch, and a null
        // result leads to the update_current toast.
        val release = withContext(Dispatchers.IO) { AppReleaseFetch().execute() }
        hideLoading()
        // AppUpdateActivity fetches the release again itself and offers it.
        if (release != null) {
            startActivity(Intent(this@checkAppUpdate, AppUpdateActivity::class.java))
        } else {
            toast(R.string.update_current)
        }
    }
}

private fun MainActivity.confirmDeleteAccount() {
    AlertDialog.Builder(this)
        .setTitle(R.string.drawers_delete_account_title)
        .setMessage(R.string.drawers_delete_account_message)
        .setPositiveButton(R.string.drawers_delete_account_confirm) { _, _ ->
            val token = AuthStore.authToken.orEmpty()
            showLoading()
            // deleteCurrentAccount must finish without throwing before the loading is hidden and
            // the user is logged out. A failure keeps the session and shows the exception message
            // cut to 160 characters, or a fallback text when there is none.
            lifecycleScope.launch {
                try {
                    deleteCurrentAccount(token)
                    hideLoading()
                    performUnauthorizedLogout()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    hideLoading()
                    toast(e.message?.take(160) ?: getString(R.string.drawers_delete_account_failed))
                }
            }
        }
        .setNegativeButton(R.string.drawers_cancel, null)
        .show()
}

/**
 * Marks a field with the error background and shows the message under it; clearDialogFieldError
 * undoes exactly these three changes.
 */
private fun showDialogFieldError(field: EditText, errorView: TextView, message: String) {
    field.setBackgroundResource(R.drawable.auth_input_bg_error)
    errorView.text = message
    errorView.isVisible = true
}

private fun clearDialogFieldError(field: EditText, errorView: TextView) {
    field.setBackgroundResource(R.drawable.auth_input_bg)
    errorView.text = ""
    errorView.isVisible = false
}

/**
 * Changes the signed-in account's password: send a code to its email, then code + new password.
 */
private fun MainActivity.showChangePasswordDialog() {
    val email = AuthStore.email
    // The code is sent to the stored email, so an account without one gets a toast and no dialog.
    if (email.isNullOrBlank()) {
        toast(R.string.drawers_password_no_email)
        return
    }
    val binding = DialogPasswordResetBinding.inflate(layoutInflater)
    val dialog = AlertDialog.Builder(this).setView(binding.root).create()
    binding.cbResetShowPassword.setOnCheckedChangeListener { _, visible ->
        val selection = binding.etResetPassword.selectionStart.coerceAtLeast(0)
        binding.etResetPassword.inputType = InputType.TYPE_CLASS_TEXT or if (visible) {
            InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        } else {
            InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        binding.etResetPassword.setSelection(selection.coerceAtMost(binding.etResetPassword.text?.length ?: 0))
    }
    binding.btnResetCancel.setOnClickListener { dialog.dismiss() }
    binding.btnResetSendCode.setOnClickListener {
        showLoading()
        lifecycleScope.launch {
            try {
                // Sending the code only shows a toast and hides the loading; the dialog stays open
                // for the code and the new password.
                authApi.passwordResetStart(email)
                toast(getString(R.string.drawers_password_code_sent, email))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                toast(e.message?.take(160) ?: getString(R.string.drawers_password_failed))
            } finally {
                hideLoading()
            }
        }
    }
    binding.btnResetConfirm.setOnClickListener {
        val code = binding.etResetCode.text?.toString()?.trim().orEmpty()
        val password = binding.etResetPassword.text?.toString()?.trim().orEmpty()
        // Both errors are cleared first and each field is checked on its own, so an empty code and
        // a short password are reported together.
        clearDialogFieldError(binding.etResetCode, binding.tvResetCodeError)
        clearDialogFieldError(binding.etResetPassword, binding.tvResetPasswordError)
        var valid = true
        if (code.isBlank()) {
            showDialogFieldError(binding.etResetCode, binding.tvResetCodeError, getString(R.string.drawers_password_code_required))
            valid = false
        }
        if (password.isBlank()) {
            showDialogFieldError(binding.etResetPassword, binding.tvResetPasswordError, getString(R.string.drawers_password_required))
            valid = false
        } else if (password.length < 6) {
            showDialogFieldError(binding.etResetPassword, binding.tvResetPasswordError, getString(R.string.drawers_password_too_short))
            valid = false
        }
        if (!valid) return@setOnClickListener
        showLoading()
        lifecycleScope.launch {
            try {
                // The code is checked first, then the reset is confirmed with it, and the returned
                // access token replaces the stored one. A failure in either call is shown under
                // the code field and leaves the dialog open.
                authApi.passwordResetCheck(email, code)
                val auth = authApi.passwordResetConfirm(email, code, password)
                AuthStore.authToken = auth.accessToken
                dialog.dismiss()
                toast(R.string.drawers_password_changed)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                showDialogFieldError(binding.etResetCode, binding.tvResetCodeError, getString(R.string.drawers_password_failed))
            } finally {
                hideLoading()
            }
        }
    }
    dialog.show()
}
