/*
 * Runs the sign-in screen. A landing view offers password login, registration, Telegram and
 * Google, and one shared form switches between login, two-step registration and two-step password
 * reset according to currentMode. Each submit launches a coroutine on lifecycleScope that brackets
 * its work with setBusy, validates the fields, saves the backend URL, calls authApi, loads the
 * profile with me, stores the session through AuthSessionManager and then calls openMain. Failures
 * from every flow go through presentError, which turns the exception message into keyword flags
 * and shows the result under a specific field or in the status line. The Telegram flow shows a
 * reminder overlay, opens a bot link and keeps a polling job whose activity also decides whether
 * back is blocked, while Google tries Credential Manager first and a legacy sign-in intent second.
 */
package com.belvetec.ang.ui

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.util.Patterns
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.graphics.drawable.toDrawable
import androidx.core.graphics.toColorInt
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import com.belvetec.ang.R
import com.belvetec.ang.databinding.ActivityAuthBinding
import com.belvetec.ang.extension.toast
import com.belvetec.ang.handler.AuthApiClient
import com.belvetec.ang.handler.AuthSessionManager
import com.belvetec.ang.handler.AuthStore
import com.belvetec.ang.util.Utils
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * State lives in plain fields that are not saved to the instance state bundle, so after recreation
 * the screen starts on the landing view with both code-requested flags false.
 */
class AuthActivity : BaseActivity() {
    companion object {
        private const val TAG = "OblakoGoogleAuth"
    }

    /**
     * Inflated lazily on first access. onCreate touches it only after the session check, so a user
     * who already has a session never inflates the layout.
     */
    internal val binding by lazy { ActivityAuthBinding.inflate(layoutInflater) }
    internal val authApi by lazy { AuthApiClient() }
    private val credentialManager by lazy { CredentialManager.create(this) }
    /**
     * Decides which action the primary button runs, which live validators the text watchers call,
     * which field presentError targets and the primary button's label. Change it only through
     * renderMode so field visibility and the code-requested flags stay consistent with it.
     */
    private var currentMode: AuthMode = AuthMode.NONE
    private var resumeSessionJob: Job? = null
    /**
     * Names the button whose inline spinner shows while work runs. Click handlers set it before
     * starting a flow, and both renderMode and setBusy(false, …) put it back to NONE.
     */
    private var busyTarget: BusyTarget = BusyTarget.NONE
    /**
     * One flag shared by the password and confirm fields. Either toggle button flips it and both
     * fields follow.
     */
    private var isPasswordVisible = false
    /**
     * Second-step marker for registration: false means the next submit requests an email code,
     * true means it verifies one. renderMode clears it for every mode except REGISTER, so leaving
     * the form restarts the flow at the send-code step.
     */
    private var registerCodeRequested = false
    /**
     * Same two-step marker for password reset, cleared by renderMode for every mode except
     * RESET_PASSWORD.
     */
    private var resetCodeRequested = false
    /**
     * Kept so the back handler can tell whether a Telegram poll is still running, and so starting
     * a new poll cancels the previous one.
     */
    private var telegramPollJob: Job? = null

    /**
     * super.onCreate must run on both paths. With a stored session the method goes straight to
     * openMain without setting a content view, so none of the listeners below are installed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        if (AuthSessionManager.hasSession()) {
            super.onCreate(savedInstanceState)
            openMain()
            return
        }
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        applyAuthWindowInsets()
        setupTelegramOverlayBlur()

        // Prefilled from AuthStore. Whatever the user types into the URL field is written back
        // only by persistBackendUrl, when a flow starts.
        binding.etBackendUrl.setText(AuthStore.getBackendUrl())
        binding.etEmail.setText(AuthStore.getEmail().orEmpty())
        binding.tvStatus.text = ""
        // Starting on the landing view also resets busy state, both overlays and all field errors.
        renderMode(AuthMode.NONE)

        // Both toggle buttons flip the same flag, so revealing one password field also reveals the
        // other.
        binding.btnTogglePasswordVisibility.setOnClickListener {
            isPasswordVisible = !isPasswordVisible
            applyPasswordVisibility(isPasswordVisible)
        }
        binding.btnTogglePasswordConfirmVisibility.setOnClickListener {
            isPasswordVisible = !isPasswordVisible
            applyPasswordVisibility(isPasswordVisible)
        }
        // Watchers are attached after the prefill above, so setting the stored email does not
        // trigger them.
        setupRealtimeValidation()

        // Back is handled in priority order. First it closes the reminder overlay. Then it refuses
        // while a Telegram poll is active behind the auth overlay. Next it leaves a form for the
        // landing view. Only on the landing view does it send the task to the background instead
        // of finishing the activity.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (binding.telegramReminderOverlay.visibility == View.VISIBLE) {
                    hideTelegramReminderOverlay()
                    return
                }
                val tgJob = telegramPollJob
                // Back is refused only when a poll job is active and the auth overlay is visible
                // at the same time. If either condition is false, the checks below run.
                if (tgJob != null && tgJob.isActive && binding.telegramAuthOverlay.visibility == View.VISIBLE) {
                    toast("Дождись завершения входа через Telegram")
                    return
                }
                // Leaving a form cancels the poll and resume jobs first, so a running Telegram
                // poll stops before the landing view is drawn.
                if (currentMode != AuthMode.NONE) {
                    telegramPollJob?.cancel()
                    resumeSessionJob?.cancel()
                    binding.tvStatus.text = ""
                    renderMode(AuthMode.NONE)
                    return
                }
                // moveTaskToBack keeps the activity alive instead of finishing it.
                moveTaskToBack(true)
            }
        })

        binding.btnLoginPassword.setOnClickListener {
            resumeSessionJob?.cancel()
            busyTarget = BusyTarget.LOGIN_LANDING
            renderMode(AuthMode.LOGIN)
        }
        binding.btnSendCode.setOnClickListener {
            resumeSessionJob?.cancel()
            busyTarget = BusyTarget.REGISTER_LANDING
            renderMode(AuthMode.REGISTER)
        }
        binding.btnBack.setOnClickListener {
            telegramPollJob?.cancel()
            resumeSessionJob?.cancel()
            hideTelegramReminderOverlay()
            hideTelegramAuthOverlay()
            binding.tvStatus.text = ""
            renderMode(AuthMode.NONE)
        }
        // The primary button's meaning depends on currentMode. busyTarget is set first so that
        // setBusy inside the flow puts the spinner on this button. NONE does nothing because the
        // form is hidden on the landing view.
        binding.btnVerifyCode.setOnClickListener {
            resumeSessionJob?.cancel()
            busyTarget = BusyTarget.FORM_PRIMARY
            when (currentMode) {
                AuthMode.LOGIN -> performPasswordLogin()
                AuthMode.REGISTER -> performRegistrationStep()
                AuthMode.RESET_PASSWORD -> performPasswordResetStep()
                AuthMode.NONE -> Unit
            }
        }
        // No busyTarget is set here, because switching to reset only redraws the form and starts
        // no work.
        binding.btnResetPassword.setOnClickListener {
            resumeSessionJob?.cancel()
            renderMode(AuthMode.RESET_PASSWORD)
        }
        // Both Telegram buttons only open the reminder overlay. The actual flow starts from the
        // reminder's confirm button.
        binding.btnTelegram.setOnClickListener {
            resumeSessionJob?.cancel()
            busyTarget = BusyTarget.TELEGRAM_LANDING
            showTelegramVpnReminder()
        }
        binding.btnTelegramForm.setOnClickListener {
            resumeSessionJob?.cancel()
            busyTarget = BusyTarget.TELEGRAM_FORM
            showTelegramVpnReminder()
        }
        binding.btnGoogle.setOnClickListener {
            resumeSessionJob?.cancel()
            busyTarget = BusyTarget.GOOGLE_LANDING
            startGoogleAuth()
        }
        binding.btnGoogleForm.setOnClickListener {
            resumeSessionJob?.cancel()
            busyTarget = BusyTarget.GOOGLE_FORM
            startGoogleAuth()
        }
        // The reminder is hidden before startTelegramAuth raises the auth overlay over the same
        // blur view.
        binding.btnTelegramReminderConfirm.setOnClickListener {
            hideTelegramReminderOverlay()
            startTelegramAuth()
        }
        binding.tvTelegramReminderCancel.setOnClickListener { hideTelegramReminderOverlay() }
        // Tapping the dimmed overlay itself dismisses it, just like the cancel link.
        binding.telegramReminderOverlay.setOnClickListener { hideTelegramReminderOverlay() }
    }

    /**
     * Draws edge to edge and adds the system bar heights back as top and bottom padding. The base
     * padding is read once, outside the listener, so repeated inset passes replace the extra
     * padding instead of stacking it. For example, with a base top of 16 and a status bar of 24,
     * every pass sets 40.
     */
    private fun applyAuthWindowInsets() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val baseTop = binding.rootContent.paddingTop
        val baseBottom = binding.rootContent.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, windowInsets ->
            // Отступаем только сверху и снизу на размер системных панелей.
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.rootContent.setPadding(
                binding.rootContent.paddingLeft,
                baseTop + insets.top,
                binding.rootContent.paddingRight,
                baseBottom + insets.bottom
            )
            // Insets are returned unconsumed so child views still receive them.
            windowInsets
        }
        // Triggers the first inset pass now instead of waiting for a later layout.
        ViewCompat.requestApplyInsets(binding.root)
    }

    /**
     * Switches the form to mode and resets everything transient: status text, progress, both
     * Telegram overlays, busy state and field errors. The code field and the primary label follow
     * the code-requested flags. Because each flag is cleared for every other mode, re-entering
     * REGISTER or RESET_PASSWORD always starts at the send-code step.
     */
    private fun renderMode(mode: AuthMode) {
        currentMode = mode
        if (mode != AuthMode.REGISTER) {
            registerCodeRequested = false
        }
        if (mode != AuthMode.RESET_PASSWORD) {
            resetCodeRequested = false
        }
        val isLandingMode = mode == AuthMode.NONE
        binding.layoutLanding.isVisible = isLandingMode
        binding.layoutAuthForm.isVisible = !isLandingMode
        binding.tvStatus.text = ""
        binding.progress.isVisible = false
        hideTelegramReminderOverlay()
        hideTelegramAuthOverlay()
        // busyTarget is cleared before updateBusyVisuals, so every button gets its normal text and
        // alpha back.
        busyTarget = BusyTarget.NONE
        updateBusyVisuals(false)
        clearAllFieldErrors()

        when (mode) {
            AuthMode.LOGIN -> {
                binding.tvFormTitle.text = "Вход"
                binding.etEmail.hint = "E-mail"
                binding.etPassword.isVisible = true
                binding.etPassword.hint = "Пароль"
                binding.layoutPasswordConfirmField.isVisible = false
                binding.etPasswordConfirm.isVisible = true
                binding.btnTogglePasswordConfirmVisibility.isVisible = true
                binding.etCode.isVisible = false
                binding.btnTogglePasswordVisibility.isVisible = true
                binding.btnResetPassword.isVisible = true
                binding.btnVerifyCode.text = "Вход"
                binding.tvFormLoginWith.isVisible = true
                binding.layoutFormSocials.isVisible = true
            }

            AuthMode.REGISTER -> {
                binding.tvFormTitle.text = "Регистрация"
                binding.etEmail.hint = "E-mail"
                binding.etPassword.isVisible = true
                binding.etPassword.hint = "Пароль"
                binding.layoutPasswordConfirmField.isVisible = true
                binding.etPasswordConfirm.isVisible = true
                binding.btnTogglePasswordConfirmVisibility.isVisible = true
                // Hidden until a code has been requested. performRegistrationStep reveals it
                // itself after a successful send.
                binding.etCode.isVisible = registerCodeRequested
                binding.btnTogglePasswordVisibility.isVisible = true
                binding.btnResetPassword.isVisible = false
                binding.btnVerifyCode.text = if (registerCodeRequested) {
                    "Завершить регистрацию"
                } else {
                    "Получить код подтверждения"
                }
                binding.tvFormLoginWith.isVisible = true
                binding.layoutFormSocials.isVisible = true
            }

            AuthMode.RESET_PASSWORD -> {
                binding.tvFormTitle.text = "Сброс пароля"
                binding.etEmail.hint = "E-mail"
                binding.etPassword.isVisible = true
                binding.etPassword.hint = "Новый пароль"
                binding.layoutPasswordConfirmField.isVisible = false
                binding.etPasswordConfirm.isVisible = true
                binding.btnTogglePasswordConfirmVisibility.isVisible = true
                binding.etCode.isVisible = resetCodeRequested
                binding.btnTogglePasswordVisibility.isVisible = true
                binding.btnResetPassword.isVisible = false
                binding.btnVerifyCode.text = if (resetCodeRequested) {
                    "Сменить пароль"
                } else {
                    "Отправить код"
                }
                binding.tvFormLoginWith.isVisible = false
                binding.layoutFormSocials.isVisible = false
            }

            // Only visibility is touched here. Form titles and hints keep their last values
            // because the form layout is hidden.
            AuthMode.NONE -> {
                binding.etCode.isVisible = false
                binding.layoutPasswordConfirmField.isVisible = false
                binding.etPasswordConfirm.isVisible = true
                binding.btnTogglePasswordConfirmVisibility.isVisible = true
                binding.btnTogglePasswordVisibility.isVisible = false
                binding.btnResetPassword.isVisible = false
            }
        }
        // Password visibility survives switching between forms but is reset on return to the
        // landing view. The call below reapplies the input type in every case.
        if (mode == AuthMode.NONE) {
            isPasswordVisible = false
        }
        applyPasswordVisibility(isPasswordVisible)
    }

    /**
     * Logs in with email and password, then fetches the profile with the new token before storing
     * the session. If me throws, persistSession is never reached, so no session is stored. The
     * flow is recorded as email_password.
     */
    private fun performPasswordLogin() {
        lifecycleScope.launch {
            try {
                // Busy is set before validation, so a failed check still passes through the
                // finally block that re-enables the buttons.
                setBusy(true, null)
                // The email is trimmed and lowercased before it is validated and sent. The
                // password is only trimmed.
                val email = binding.etEmail.text?.toString()?.trim().orEmpty().lowercase()
                val password = binding.etPassword.text?.toString()?.trim().orEmpty()

                // validateLoginForm shows the field errors itself. Returning here skips the
                // network calls but still runs finally.
                if (!validateLoginForm(email, password)) {
                    return@launch
                }

                // Saved before the first request. A blank field leaves the stored URL unchanged.
                persistBackendUrl()
                val auth = authApi.loginWithPassword(email, password)
                val accessToken = auth.accessToken
                val me = authApi.me(accessToken)
                AuthSessionManager.persistSession(
                    accessToken = accessToken,
                    me = me,
                    flow = "email_password"
                )
                openMain()
            } catch (t: Throwable) {
                // Only the exception's class name is logged, not its message.
                Log.e(TAG, "Auth operation failed; type=${t.javaClass.simpleName}")
                presentError(t)
            } finally {
                setBusy(false, null)
            }
        }
    }

    /**
     * Two submits complete registration. The first, with registerCodeRequested false, calls
     * startEmailLogin with email and password, reveals the code field and returns without a
     * session. The second calls verifyEmailCode with the email, password and entered code, fetches
     * the profile and stores the session as email_code. If startEmailLogin throws, the flag stays
     * false and the next submit asks for a code again.
     */
    private fun performRegistrationStep() {
        lifecycleScope.launch {
            try {
                // The status text is chosen from the code field's visibility, which matches
                // registerCodeRequested because the flow sets both together.
                setBusy(
                    true,
                    if (binding.etCode.isVisible) "Подтверждение кода..." else "Отправка кода..."
                )
                val email = binding.etEmail.text?.toString()?.trim().orEmpty().lowercase()
                val password = binding.etPassword.text?.toString()?.trim().orEmpty()
                val passwordConfirm = binding.etPasswordConfirm.text?.toString()?.trim().orEmpty()
                val code = binding.etCode.text?.toString()?.trim().orEmpty()

                // requireCode follows the code field, so the first step never fails on an empty
                // code.
                if (!validateRegistrationForm(
                        email = email,
                        password = password,
                        passwordConfirm = passwordConfirm,
                        code = code,
                        requireCode = binding.etCode.isVisible
                    )
                ) {
                    return@launch
                }

                persistBackendUrl()

                // The flag is set only after startEmailLogin returns, so a failed send leaves the
                // form on the first step.
                if (!registerCodeRequested) {
                    authApi.startEmailLogin(email = email, password = password)
                    registerCodeRequested = true
                    binding.etCode.isVisible = true
                    binding.tvCodeError.isVisible = false
                    binding.btnVerifyCode.text = "Завершить регистрацию"
                    binding.tvStatus.text = "Код отправлен на email"
                    return@launch
                }

                // The password is sent again together with the code, so editing it between the two
                // steps sends the new value.
                val auth = authApi.verifyEmailCode(email = email, code = code, password = password)
                val accessToken = auth.accessToken
                val me = authApi.me(accessToken)
                AuthSessionManager.persistSession(
                    accessToken = accessToken,
                    me = me,
                    flow = "email_code"
                )
                openMain()
            } catch (t: Throwable) {
                Log.e(TAG, "Auth operation failed; type=${t.javaClass.simpleName}")
                presentError(t)
            } finally {
                setBusy(false, null)
            }
        }
    }

    /**
     * The first submit validates only the email and calls passwordResetStart. The second validates
     * email, new password and code, then calls passwordResetCheck followed by
     * passwordResetConfirm, so a rejected code throws before confirm runs. The token returned by
     * confirm signs the user in, and the session is stored as email_password.
     */
    private fun performPasswordResetStep() {
        lifecycleScope.launch {
            try {
                setBusy(true, if (resetCodeRequested) "Смена пароля..." else "Отправка кода...")
                val email = binding.etEmail.text?.toString()?.trim().orEmpty().lowercase()
                val password = binding.etPassword.text?.toString()?.trim().orEmpty()
                val code = binding.etCode.text?.toString()?.trim().orEmpty()

                // Reset reuses the registration rules for email and password, including the domain
                // checks and the no-whitespace rule. All three results are computed before the
                // combined test, so every failing field shows its error at once.
                val hasEmailError = !validateRegistrationEmailLive(showError = true, value = email)
                val hasPasswordError = if (resetCodeRequested) {
                    !validateRegistrationPasswordLive(showError = true, value = password)
                } else {
                    false
                }
                val hasCodeError = if (resetCodeRequested) {
                    !validateCodeLive(showError = true, value = code)
                } else {
                    false
                }
                if (hasEmailError || hasPasswordError || hasCodeError) {
                    return@launch
                }

                persistBackendUrl()

                if (!resetCodeRequested) {
                    authApi.passwordResetStart(email = email)
                    resetCodeRequested = true
                    binding.etCode.isVisible = true
                    binding.btnVerifyCode.text = "Сменить пароль"
                    binding.tvStatus.text = "Код для сброса отправлен на email"
                    return@launch
                }

                // passwordResetCheck runs first so that an error from it stops the flow before
                // passwordResetConfirm is called.
                authApi.passwordResetCheck(email = email, code = code)
                val auth = authApi.passwordResetConfirm(
                    email = email,
                    code = code,
                    newPassword = password
                )
                val accessToken = auth.accessToken
                val me = authApi.me(accessToken)
                AuthSessionManager.persistSession(
                    accessToken = accessToken,
                    me = me,
                    flow = "email_password"
                )
                // This text is set just before openMain finishes the activity.
                binding.tvStatus.text = "Пароль обновлён"
                openMain()
            } catch (t: Throwable) {
                Log.e(TAG, "Auth operation failed; type=${t.javaClass.simpleName}")
                presentError(t)
            } finally {
                setBusy(false, null)
            }
        }
    }

    private fun tryResumeExistingSession() {
        resumeSessionJob?.cancel()
        resumeSessionJob = lifecycleScope.launch {
            val token = AuthStore.getAuthToken().orEmpty()
            if (token.isBlank()) {
                AuthSessionManager.clear()
                return@launch
            }

            try {
                binding.tvStatus.text = "Проверяю сохранённый вход..."
                val me = authApi.me(token)
                val flow = AuthStore.getLastFlow().orEmpty()
                AuthSessionManager.persistSession(
                    accessToken = token,
                    me = me,
                    flow = flow
                )
                openMain()
            } catch (t: Throwable) {
                Log.w(TAG, "Stored session resume failed; type=${t.javaClass.simpleName}")
                if (isUnauthorizedSessionError(t)) {
                    AuthSessionManager.clear()
                    if (currentMode == AuthMode.NONE) {
                        binding.tvStatus.text = "Сессия истекла. Войдите снова"
                    }
                } else if (currentMode == AuthMode.NONE) {
                    binding.tvStatus.text = "Не удалось проверить вход. Проверьте сеть"
                }
            }
        }
    }

    private fun isUnauthorizedSessionError(error: Throwable): Boolean {
        val message = error.message.orEmpty()
        return message.contains("HTTP 401", ignoreCase = true) ||
            message.contains("HTTP 403", ignoreCase = true) ||
            message.contains("invalid token", ignoreCase = true) ||
            message.contains("unauthorized", ignoreCase = true)
    }

    private fun validateLoginInput(emailOrPhone: String, password: String) {
        if (password.length < 6) {
            throw IllegalArgumentException("Пароль должен быть не короче 6 символов")
        }
        if (emailOrPhone.contains("@") && !Patterns.EMAIL_ADDRESS.matcher(emailOrPhone).matches()) {
            throw IllegalArgumentException("Введите корректный email")
        }
    }

    private fun validateRegistrationInput(
        email: String,
        password: String,
        passwordConfirm: String
    ) {
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            throw IllegalArgumentException("Введите корректный email")
        }
        if (password.length < 6) {
            throw IllegalArgumentException("Пароль должен быть не короче 6 символов")
        }
        if (password.any { it.isWhitespace() }) {
            throw IllegalArgumentException("Пароль не должен содержать пробелы")
        }
        if (password != passwordConfirm) {
            throw IllegalArgumentException("Пароли не совпадают")
        }
    }

    /**
     * Changing inputType moves the cursor, so each field's cursor position is saved first and
     * restored afterwards, clamped to the current text length. A selectionStart of -1 becomes 0.
     * Both fields always receive the same input type, and both eye buttons receive the same icon.
     */
    private fun applyPasswordVisibility(visible: Boolean) {
        val passSelection = binding.etPassword.selectionStart.coerceAtLeast(0)
        val confirmSelection = binding.etPasswordConfirm.selectionStart.coerceAtLeast(0)
        val inputType = if (visible) {
            InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        } else {
            InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        binding.etPassword.inputType = inputType
        binding.etPassword.setSelection(passSelection.coerceAtMost(binding.etPassword.text?.length ?: 0))
        binding.etPasswordConfirm.inputType = inputType
        binding.etPasswordConfirm.setSelection(confirmSelection.coerceAtMost(binding.etPasswordConfirm.text?.length ?: 0))
        val eyeRes = if (visible) R.drawable.ic_eye_open else R.drawable.ic_eye_closed
        binding.btnTogglePasswordVisibility.setImageResource(eyeRes)
        binding.btnTogglePasswordConfirmVisibility.setImageResource(eyeRes)
    }

    /**
     * Trims the backend URL field and stores it only when it is non-blank, so clearing the field
     * keeps the previously stored URL.
     */
    private fun persistBackendUrl() {
        val value = binding.etBackendUrl.text?.toString()?.trim().orEmpty()
        if (value.isNotBlank()) {
            AuthStore.setBackendUrl(value)
        }
    }

    /**
     * Each watcher first clears its field's error, then runs the current mode's validator with
     * showError false. In that mode a validator can clear an error but never show one, so typing
     * only removes red borders; errors appear on submit.
     */
    private fun setupRealtimeValidation() {
        binding.etEmail.addTextChangedListener(SimpleTextWatcher {
            clearFieldError(binding.etEmail, binding.tvEmailError)
            when (currentMode) {
                AuthMode.LOGIN -> validateLoginEmailLive(showError = false)
                AuthMode.REGISTER -> validateRegistrationEmailLive(showError = false)
                AuthMode.RESET_PASSWORD -> validateRegistrationEmailLive(showError = false)
                else -> Unit
            }
        })
        binding.etPassword.addTextChangedListener(SimpleTextWatcher {
            clearFieldError(binding.etPassword, binding.tvPasswordError)
            if (currentMode == AuthMode.LOGIN) {
                validateLoginPasswordLive(showError = false)
            }
            if (currentMode == AuthMode.REGISTER || currentMode == AuthMode.RESET_PASSWORD) {
                validateRegistrationPasswordLive(showError = false)
            }
        })
        // The confirm field is checked live only in REGISTER.
        binding.etPasswordConfirm.addTextChangedListener(SimpleTextWatcher {
            clearFieldError(binding.etPasswordConfirm, binding.tvPasswordConfirmError)
            if (currentMode == AuthMode.REGISTER) {
                validatePasswordConfirmLive(showError = false)
            }
        })
        // The code is validated live only while its field is shown.
        binding.etCode.addTextChangedListener(SimpleTextWatcher {
            clearFieldError(binding.etCode, binding.tvCodeError)
            if (binding.etCode.isVisible) {
                validateCodeLive(showError = false)
            }
        })
    }

    /**
     * Both checks run before the results are combined, so email and password errors appear
     * together on one submit.
     */
    private fun validateLoginForm(email: String, password: String): Boolean {
        val emailOk = validateLoginEmailLive(showError = true, value = email)
        val passwordOk = validateLoginPasswordLive(showError = true, value = password)
        return emailOk && passwordOk
    }

    private fun validateRegistrationForm(
        email: String,
        password: String,
        passwordConfirm: String,
        code: String,
        requireCode: Boolean
    ): Boolean {
        // The checks run without short-circuiting (the code check only when requireCode), so every
        // invalid field gets its error on one submit.
        val emailOk = validateRegistrationEmailLive(showError = true, value = email)
        val passwordOk = validateRegistrationPasswordLive(showError = true, value = password)
        val passwordConfirmOk = validatePasswordConfirmLive(
            showError = true,
            passwordValue = password,
            confirmValue = passwordConfirm
        )
        val codeOk = if (requireCode) {
            validateCodeLive(showError = true, value = code)
        } else {
            true
        }
        return emailOk && passwordOk && passwordConfirmOk && codeOk
    }

    /**
     * Login accepts an identifier without '@' and applies the email pattern only when '@' is
     * present: 'alex' passes, while 'alex@' fails. A passing value clears the error even when
     * showError is false. The default argument reads the field at call time.
     */
    private fun validateLoginEmailLive(
        showError: Boolean,
        value: String = binding.etEmail.text?.toString()?.trim().orEmpty()
    ): Boolean {
        if (value.isBlank()) {
            if (showError) showFieldError(binding.etEmail, binding.tvEmailError, "Введите email")
            return false
        }
        if (value.contains("@") && !Patterns.EMAIL_ADDRESS.matcher(value).matches()) {
            if (showError) showFieldError(binding.etEmail, binding.tvEmailError, "Введите корректный email")
            return false
        }
        clearFieldError(binding.etEmail, binding.tvEmailError)
        return true
    }

    /**
     * Wraps getRegistrationEmailError. A null result means the value is valid and the error is
     * cleared; any message is shown only when showError is true.
     */
    private fun validateRegistrationEmailLive(
        showError: Boolean,
        value: String = binding.etEmail.text?.toString()?.trim().orEmpty()
    ): Boolean {
        val emailError = getRegistrationEmailError(value)
        if (emailError != null) {
            if (showError) showFieldError(binding.etEmail, binding.tvEmailError, emailError)
            return false
        }
        clearFieldError(binding.etEmail, binding.tvEmailError)
        return true
    }

    /**
     * Checks run in order and the first failing one returns its message. They are: blank value,
     * the platform email pattern, a dotted domain with no empty labels, a final label of 2 to 63
     * characters, and finally a likely typo of a well-known mail domain. Returns null when every
     * check passes.
     */
    private fun getRegistrationEmailError(email: String): String? {
        if (email.isBlank()) return "Введите email"
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) return "Введите корректный email"
        // The domain is everything after the first '@', lowercased with Locale.ROOT so the
        // comparisons below do not depend on the device locale.
        val domain = email.substringAfter('@', missingDelimiterValue = "").lowercase(Locale.ROOT)
        if (domain.isBlank() || !domain.contains('.')) return "Введите корректный email"
        val domainParts = domain.split('.')
        // Rejects empty labels. A domain such as 'mail..ru' would split into 'mail', '' and 'ru'.
        if (domainParts.any { it.isBlank() }) return "Введите корректный email"
        val tld = domainParts.last()
        // A final label of one character, as in 'site.c', or of more than 63 characters gets the
        // domain message.
        if (tld.length !in 2..63) return "Проверь домен в email"
        val suspiciousDomains = listOf(
            "gmail.com",
            "googlemail.com",
            "mail.ru",
            "inbox.ru",
            "list.ru",
            "bk.ru",
            "yandex.ru",
            "ya.ru",
            "icloud.com",
            "hotmail.com",
            "outlook.com",
            "live.com",
            "yahoo.com",
            "proton.me",
            "protonmail.com"
        )
        // A typo is a domain that starts with a known domain but is longer. 'gmail.comm' and
        // 'mail.ru.ru' are flagged; 'gmail.com' is not, and neither is 'gmail.co', because it does
        // not start with 'gmail.com'.
        val looksLikeTypo = suspiciousDomains.any { canonical ->
            domain.startsWith(canonical) && domain != canonical
        }
        if (looksLikeTypo) return "Похоже, в домене email опечатка"
        return null
    }

    /**
     * Login only requires a non-blank password of at least 6 characters after trimming. Inner
     * spaces are allowed here, unlike the registration rule.
     */
    private fun validateLoginPasswordLive(
        showError: Boolean,
        value: String = binding.etPassword.text?.toString()?.trim().orEmpty()
    ): Boolean {
        if (value.isBlank()) {
            if (showError) showFieldError(binding.etPassword, binding.tvPasswordError, "Введите пароль")
            return false
        }
        if (value.length < 6) {
            if (showError) {
                showFieldError(binding.etPassword, binding.tvPasswordError, "Пароль должен быть не короче 6 символов")
            }
            return false
        }
        clearFieldError(binding.etPassword, binding.tvPasswordError)
        return true
    }

    /**
     * The rules for registration and reset are: non-blank, at least 6 characters, and no
     * whitespace. The value is trimmed first, so only inner spaces fail the last check. For
     * example, ' abc def ' trims to 'abc def', which has 7 characters and is rejected for its
     * space.
     */
    private fun validateRegistrationPasswordLive(
        showError: Boolean,
        value: String = binding.etPassword.text?.toString()?.trim().orEmpty()
    ): Boolean {
        if (value.isBlank()) {
            if (showError) showFieldError(binding.etPassword, binding.tvPasswordError, "Введите пароль")
            return false
        }
        if (value.length < 6) {
            if (showError) {
                showFieldError(binding.etPassword, binding.tvPasswordError, "Пароль должен быть не короче 6 символов")
            }
            return false
        }
        if (value.any { it.isWhitespace() }) {
            if (showError) {
                showFieldError(binding.etPassword, binding.tvPasswordError, "Пароль не должен содержать пробелы")
            }
            return false
        }
        clearFieldError(binding.etPassword, binding.tvPasswordError)
        return true
    }

    /**
     * Compares the trimmed confirm value with the trimmed password. An empty confirm value gets
     * its own message before the mismatch check. The method passes without checking when the
     * confirm field is not visible.
     */
    private fun validatePasswordConfirmLive(
        showError: Boolean,
        passwordValue: String = binding.etPassword.text?.toString()?.trim().orEmpty(),
        confirmValue: String = binding.etPasswordConfirm.text?.toString()?.trim().orEmpty()
    ): Boolean {
        if (!binding.etPasswordConfirm.isVisible) return true
        if (confirmValue.isBlank()) {
            if (showError) showFieldError(binding.etPasswordConfirm, binding.tvPasswordConfirmError, "Повторите пароль")
            return false
        }
        if (passwordValue != confirmValue) {
            if (showError) showFieldError(binding.etPasswordConfirm, binding.tvPasswordConfirmError, "Пароли не совпадают")
            return false
        }
        clearFieldError(binding.etPasswordConfirm, binding.tvPasswordConfirmError)
        return true
    }

    /**
     * The code only has to be non-blank; no length or digit check is made here.
     */
    private fun validateCodeLive(
        showError: Boolean,
        value: String = binding.etCode.text?.toString()?.trim().orEmpty()
    ): Boolean {
        if (value.isBlank()) {
            if (showError) showFieldError(binding.etCode, binding.tvCodeError, "Введите код подтверждения")
            return false
        }
        clearFieldError(binding.etCode, binding.tvCodeError)
        return true
    }

    /**
     * Shows an error by swapping the field background and revealing the text view below it. Every
     * validator and watcher goes through this method and clearFieldError, which reverses both
     * changes.
     */
    private fun showFieldError(field: EditText, errorView: TextView, message: String) {
        field.setBackgroundResource(R.drawable.auth_input_bg_error)
        errorView.text = message
        errorView.isVisible = true
    }

    private fun clearFieldError(field: EditText, errorView: TextView) {
        field.setBackgroundResource(R.drawable.auth_input_bg)
        errorView.text = ""
        errorView.isVisible = false
    }

    /**
     * Called by renderMode so a new mode starts without errors left over from the previous one.
     */
    private fun clearAllFieldErrors() {
        clearFieldError(binding.etEmail, binding.tvEmailError)
        clearFieldError(binding.etPassword, binding.tvPasswordError)
        clearFieldError(binding.etPasswordConfirm, binding.tvPasswordConfirmError)
        clearFieldError(binding.etCode, binding.tvCodeError)
    }

    /**
     * Shows the reminder over the blurred content. The blur view is shared with the auth overlay,
     * and only the two hide methods turn it off, once neither overlay remains.
     */
    private fun showTelegramVpnReminder() {
        binding.telegramAuthBlurView.isVisible = true
        binding.telegramAuthBlurView.alpha = 1f
        binding.telegramReminderOverlay.isVisible = true
    }

    /**
     * Asks the backend for a Telegram login session, opens its bot link outside the app and starts
     * polling with the returned session code and lifetime. Polling runs in its own job, so this
     * coroutine ends right after starting it, and its finally re-enables the buttons while the
     * auth overlay stays up. An error before polling starts goes to presentError, which also hides
     * the overlays.
     */
    private fun startTelegramAuth() {
        lifecycleScope.launch {
            try {
                setBusy(true, "Подготовка входа через Telegram...")
                persistBackendUrl()
                // The auth overlay goes up before the network call, so the screen is covered while
                // the session is being created.
                showTelegramAuthOverlay("Не закрывай приложение — завершаю вход")
                val tgLogin = authApi.startTelegramLogin()
                binding.tvStatus.text = "Подтверди вход в Telegram и вернись в приложение"
                // The status text is set before leaving the app, so it is already in place when
                // the user returns.
                Utils.openUri(this@AuthActivity, tgLogin.botLink)
                binding.progress.isVisible = true
                startTelegramPolling(sessionCode = tgLogin.sessionCode, expiresInSec = tgLogin.expiresInSec)
            } catch (t: Throwable) {
                Log.e(TAG, "Auth operation failed; type=${t.javaClass.simpleName}")
                presentError(t)
            } finally {
                setBusy(false, null)
            }
        }
    }

    /**
     * Requests a Google ID token through Credential Manager. It falls back to the legacy sign-in
     * intent when the returned credential has an unexpected type or the request fails for any
     * reason other than a user cancel. A usable token is passed to finishGoogleLogin.
     */
    private fun startGoogleAuth() {
        val clientId = "CHANGE_ME"
        Log.d(TAG, "startGoogleAuth clientConfigured=${clientId.isNotBlank() && clientId != "CHANGE_ME"}")
        if (clientId.isBlank() || clientId == "CHANGE_ME") {
            toast("Google-вход не настроен")
            binding.tvStatus.text = "Google-вход не настроен"
            Log.e(TAG, "Google sign-in not configured")
            return
        }
        persistBackendUrl()
        lifecycleScope.launch {
            try {
                setBusy(true, "Открываю Google-вход...")
                // Lists every Google account on the device, not only accounts that signed in
                // before, and always makes the user pick one.
                val googleIdOption = GetGoogleIdOption.Builder()
                    .setServerClientId(clientId)
                    .setFilterByAuthorizedAccounts(false)
                    .setAutoSelectEnabled(false)
                    .build()
                val credentialRequest = GetCredentialRequest.Builder()
                    .addCredentialOption(googleIdOption)
                    .build()

                Log.d(TAG, "Requesting Google credential via Credential Manager")
                // getCredential suspends until the user picks an account or the request fails. Its
                // exceptions are sorted by the catch blocks below.
                val credentialResponse = credentialManager.getCredential(
                    context = this@AuthActivity,
                    request = credentialRequest
                )
                val credential = credentialResponse.credential
                // Anything other than a Google ID token credential leads to the legacy intent
                // instead of an error.
                if (credential !is CustomCredential ||
                    credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                ) {
                    Log.w(TAG, "Unexpected credential type=${credential.javaClass.name}")
                    fallbackToLegacyGoogleSignIn(clientId)
                    return@launch
                }

                // A credential that cannot be parsed ends the attempt with a status message and no
                // fallback.
                val googleCredential = try {
                    GoogleIdTokenCredential.createFrom(credential.data)
                } catch (parsingError: GoogleIdTokenParsingException) {
                    Log.e(
                        TAG,
                        "Failed to parse Google ID token credential; type=${parsingError.javaClass.simpleName}"
                    )
                    binding.tvStatus.text = "Ошибка обработки Google-входа"
                    toast("Ошибка обработки Google-входа")
                    return@launch
                }

                // The token is trimmed and must be non-blank before it is sent to the backend. The
                // credential's id is passed on as email.
                val idToken = googleCredential.idToken.trim()
                val email = googleCredential.id.orEmpty()
                Log.d(TAG, "CredentialManager success tokenPresent=${idToken.isNotBlank()}")
                if (idToken.isBlank()) {
                    binding.tvStatus.text = "Google не вернул ID token"
                    toast("Google не вернул ID token")
                    Log.e(TAG, "CredentialManager returned blank idToken")
                    return@launch
                }
                finishGoogleLogin(idToken = idToken, email = email, source = "credential_manager")
            } catch (cancelled: GetCredentialCancellationException) {
                Log.w(TAG, "Credential Manager cancelled")
                binding.tvStatus.text = "Google-вход отменён"
            } catch (credentialError: GetCredentialException) {
                Log.e(
                    TAG,
                    "Credential Manager failed; type=${credentialError.javaClass.simpleName}; fallback=legacy"
                )
                fallbackToLegacyGoogleSignIn(clientId)
            } catch (t: Throwable) {
                // Any other failure also falls back to the legacy flow.
                Log.e(TAG, "Unexpected Google auth failure; type=${t.javaClass.simpleName}")
                fallbackToLegacyGoogleSignIn(clientId)
            } finally {
                // Runs as soon as the fallback intent is launched or finishGoogleLogin has started
                // its own coroutine, so the buttons are enabled again while those continue.
                // finishGoogleLogin sets busy again itself.
                setBusy(false, null)
            }
        }
    }

    /**
     * Registered in a property initializer, which runs during construction; the Activity Result
     * API requires registration before the activity is started. A non-OK result is treated as a
     * cancel. Otherwise the account is read from the returned intent, and its ID token goes to
     * finishGoogleLogin, the same path the Credential Manager flow uses.
     */
    private val legacyGoogleLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        Log.d(TAG, "legacyGoogleLauncher resultCode=${result.resultCode} data=${result.data != null}")
        if (result.resultCode != RESULT_OK) {
            binding.tvStatus.text = "Google-вход отменён"
            Log.w(TAG, "Legacy Google sign-in cancelled or non-OK result")
            return@registerForActivityResult
        }
        // Reading result from a failed sign-in task throws. runCatching routes that into
        // onFailure, which shows the exception's localized message or a fallback text.
        runCatching { GoogleSignIn.getSignedInAccountFromIntent(result.data).result }
            .onSuccess { account ->
                val email = account.email.orEmpty()
                val idToken = account.idToken?.trim().orEmpty()
                Log.d(TAG, "Legacy Google account selected tokenPresent=${idToken.isNotBlank()}")
                if (idToken.isBlank()) {
                    binding.tvStatus.text = "Google не вернул ID token"
                    toast("Google не вернул ID token")
                    Log.e(TAG, "Legacy flow returned blank Google ID token")
                    return@onSuccess
                }
                finishGoogleLogin(idToken = idToken, email = email, source = "legacy")
            }
            .onFailure { error ->
                val message = error.localizedMessage ?: "Ошибка Google-входа"
                binding.tvStatus.text = message
                toast(message)
                Log.e(
                    TAG,
                    "Legacy GoogleSignIn account extraction failed; type=${error.javaClass.simpleName}"
                )
            }
    }

    /**
     * Requests an ID token for the same client id used with Credential Manager, so the backend
     * receives the same kind of token from either path.
     */
    private fun fallbackToLegacyGoogleSignIn(clientId: String) {
        Log.w(TAG, "Fallback to legacy GoogleSignIn")
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestIdToken(clientId)
            .build()
        val client = GoogleSignIn.getClient(this, options)
        legacyGoogleLauncher.launch(client.signInIntent)
    }

    /**
     * Exchanges a Google ID token for a backend token through loginWithGoogle, loads the profile
     * and stores the session as google. The source value only appears in the log line.
     */
    private fun finishGoogleLogin(idToken: String, email: String, source: String) {
        lifecycleScope.launch {
            try {
                setBusy(true, "Вход через Google...")
                persistBackendUrl()
                Log.d(TAG, "Calling backend Google auth source=$source")
                val auth = authApi.loginWithGoogle(idToken)
                val accessToken = auth.accessToken

                Log.d(TAG, "Backend Google auth success")
                val me = authApi.me(accessToken)
                Log.d(
                    TAG,
                    "Backend profile loaded subscriptionPresent=${me.subscriptionUrl.isNullOrBlank().not()}"
                )

                AuthSessionManager.persistSession(
                    accessToken = accessToken,
                    me = me,
                    flow = "google"
                )
                Log.d(TAG, "Google login completed successfully")
                openMain()
            } catch (t: Throwable) {
                Log.e(
                    TAG,
                    "Auth operation failed; type=${t.javaClass.simpleName}"
                )
                presentError(t)
            } finally {
                setBusy(false, null)
            }
        }
    }

    /**
     * Cancels any earlier poll first, so only one poll runs at a time.
     */
    private fun startTelegramPolling(sessionCode: String, expiresInSec: Int) {
        telegramPollJob?.cancel()
        telegramPollJob = lifecycleScope.launch {
            try {
                // Ждём подтверждения входа в Telegram, пока сессия не истечёт.
                pollTelegramLogin(expiresInSec = expiresInSec, sessionCode = sessionCode)
            } catch (cancelled: CancellationException) {
                // Rethrown so that cancellation by the back handler, btnBack or a new poll ends
                // the job quietly instead of reaching presentError.
                throw cancelled
            } catch (t: Throwable) {
                Log.e(TAG, "Auth operation failed; type=${t.javaClass.simpleName}")
                presentError(t)
            }
        }
    }

    private fun runBusy(status: String, block: () -> Unit) {
        try {
            setBusy(true, status)
            block()
        } catch (t: Throwable) {
            Log.e(TAG, "Auth operation failed; type=${t.javaClass.simpleName}")
            presentError(t)
        } finally {
            setBusy(false, null)
        }
    }

    /**
     * Hides both Telegram overlays, then routes the error by mode. Recognised cases become a
     * message under the relevant field, and everything else goes to the status line through
     * prettifyAuthError. Within each mode the when tests flags in order, so the first matching
     * flag wins; on the landing view every error goes to the status line. For example, in REGISTER
     * the message 'HTTP 409 Conflict' sets isEmailAlreadyUsed, and the email field shows the
     * already-used text.
     */
    private fun presentError(error: Throwable) {
        hideTelegramReminderOverlay()
        hideTelegramAuthOverlay()
        val details = parseAuthErrorDetails(error)
        val emailHint = "Проверь email"

        when (currentMode) {
            AuthMode.LOGIN -> {
                when {
                    details.isBadCredentials -> showFieldError(
                        binding.etPassword,
                        binding.tvPasswordError,
                        "Неверный email или пароль"
                    )
                    details.isEmailAlreadyUsed -> showFieldError(
                        binding.etEmail,
                        binding.tvEmailError,
                        "Такой email уже зарегистрирован. Войди в аккаунт или восстанови пароль"
                    )
                    details.isInvalidEmail -> showFieldError(
                        binding.etEmail,
                        binding.tvEmailError,
                        emailHint
                    )
                    details.isWeakPassword -> showFieldError(
                        binding.etPassword,
                        binding.tvPasswordError,
                        "Слишком простой пароль. Используй не меньше 6 символов"
                    )
                    else -> binding.tvStatus.text = prettifyAuthError(details)
                }
            }
            AuthMode.REGISTER -> {
                when {
                    details.isEmailAlreadyUsed -> showFieldError(
                        binding.etEmail,
                        binding.tvEmailError,
                        "Этот email уже используется. Попробуй войти или восстановить пароль"
                    )
                    details.isInvalidCode -> showFieldError(
                        binding.etCode,
                        binding.tvCodeError,
                        "Код неверный или уже устарел. Запроси новый"
                    )
                    details.isInvalidEmail -> showFieldError(
                        binding.etEmail,
                        binding.tvEmailError,
                        emailHint
                    )
                    details.isWeakPassword -> showFieldError(
                        binding.etPassword,
                        binding.tvPasswordError,
                        "Слишком простой пароль. Используй не меньше 6 символов"
                    )
                    else -> binding.tvStatus.text = prettifyAuthError(details)
                }
            }
            AuthMode.RESET_PASSWORD -> {
                when {
                    details.isInvalidCode -> showFieldError(
                        binding.etCode,
                        binding.tvCodeError,
                        "Код неверный или уже устарел. Запроси новый"
                    )
                    // A message such as 'user not found' sets isUserNotFound and shows the
                    // not-found text. isInvalidEmail on its own shows the generic email hint.
                    details.isInvalidEmail || details.isUserNotFound -> showFieldError(
                        binding.etEmail,
                        binding.tvEmailError,
                        if (details.isUserNotFound) {
                            "Аккаунт с таким email не найден"
                        } else {
                            emailHint
                        }
                    )
                    details.isWeakPassword -> showFieldError(
                        binding.etPassword,
                        binding.tvPasswordError,
                        "Слишком простой новый пароль. Используй не меньше 6 символов"
                    )
                    else -> binding.tvStatus.text = prettifyAuthError(details)
                }
            }
            AuthMode.NONE -> {
                binding.tvStatus.text = prettifyAuthError(details)
            }
        }
    }

    /**
     * Lowercases the exception message with Locale.ROOT and sets each flag independently by
     * substring search, so one message can raise several flags; callers decide priority by the
     * order in which they test them. An IOException counts as a network error whatever its
     * message. Matches are plain substrings: 'not found' sets isUserNotFound for any such message,
     * and 'ssl' matches anywhere in the text.
     */
    private fun parseAuthErrorDetails(error: Throwable): AuthErrorDetails {
        val raw = error.message.orEmpty().trim()
        val normalized = raw.lowercase(Locale.ROOT)

        // isBadCredentials also matches any message that contains both 'invalid' and 'password',
        // or both 'invalid' and 'email'. For example, 'Invalid email format' sets isBadCredentials
        // as well as isInvalidEmail.
        return AuthErrorDetails(
            raw = raw,
            normalized = normalized,
            isBadCredentials = containsAny(
                normalized,
                "http 401",
                "invalid credentials",
                "invalid password",
                "wrong password",
                "bad credentials",
                "invalid login"
            ) || (normalized.contains("invalid") && normalized.contains("password"))
                || (normalized.contains("invalid") && normalized.contains("email")),
            isEmailAlreadyUsed = containsAny(
                normalized,
                "http 409",
                "already exists",
                "already used",
                "email already",
                "user already",
                "account already",
                "duplicate"
            ),
            isInvalidEmail = containsAny(
                normalized,
                "invalid email",
                "bad email",
                "email is invalid",
                "email must",
                "incorrect email"
            ),
            isWeakPassword = containsAny(
                normalized,
                "weak password",
                "password too short",
                "password is too short",
                "password must",
                "bad password",
                "password invalid"
            ),
            isInvalidCode = containsAny(
                normalized,
                "invalid code",
                "code expired",
                "expired code",
                "verification code",
                "verify code",
                "otp",
                "token expired"
            ),
            isUserNotFound = containsAny(
                normalized,
                "user not found",
                "account not found",
                "email not found",
                "not found"
            ),
            isRateLimited = containsAny(
                normalized,
                "http 429",
                "too many requests",
                "rate limit",
                "try again later"
            ),
            isTimeout = containsAny(
                normalized,
                "timeout",
                "timed out"
            ),
            isNetwork = containsAny(
                normalized,
                "unable to resolve host",
                "failed to connect",
                "connection refused",
                "network is unreachable",
                "no address associated",
                "ssl",
                "handshake"
            ) || error is IOException,
            isServerError = containsAny(
                normalized,
                "http 500",
                "http 502",
                "http 503",
                "http 504",
                "internal server error",
                "bad gateway"
            ),
            isSubscriptionImportError = containsAny(
                normalized,
                "персональную подписку",
                "import",
                "subscription"
            )
        )
    }

    /**
     * Plain substring search. Callers pass the lowercased message together with lowercase keys.
     */
    private fun containsAny(normalized: String, vararg values: String): Boolean {
        return values.any { normalized.contains(it) }
    }

    /**
     * Maps the flags to a status message, testing them in the order below with the first match
     * winning. A message that contains both 'http 409' and 'timeout' therefore shows the
     * email-in-use text. An unflagged message that contains 'HTTP 400', matched case-sensitively
     * on the raw text, gets a generic check-your-data text. A blank message gets a generic failure
     * text, and anything else is shown as the raw message.
     */
    private fun prettifyAuthError(details: AuthErrorDetails): String {
        val raw = details.raw
        return when {
            details.isEmailAlreadyUsed ->
                "Этот email уже используется"
            details.isBadCredentials ->
                "Неверный email или пароль"
            details.isInvalidEmail ->
                "Проверь email и попробуй ещё раз"
            details.isWeakPassword ->
                "Пароль слишком простой или не подходит по правилам"
            details.isInvalidCode ->
                "Код неверный или уже устарел"
            details.isUserNotFound ->
                "Аккаунт с такими данными не найден"
            details.isRateLimited ->
                "Слишком много попыток. Подожди немного и попробуй снова"
            details.isTimeout ->
                "Сервер отвечает слишком долго. Попробуй ещё раз"
            details.isNetwork ->
                "Нет нормального соединения с сервером. Проверь интернет или VPN"
            details.isServerError ->
                "Сервер временно недоступен. Попробуй чуть позже"
            details.isSubscriptionImportError ->
                "Вход выполнен, но не удалось загрузить конфигурацию аккаунта. Попробуй ещё раз"
            raw.contains("HTTP 400") ->
                "Проверь данные и попробуй ещё раз"
            raw.isBlank() ->
                "Что-то пошло не так. Попробуй ещё раз"
            else ->
                raw
        }
    }

    /**
     * Enables or disables every action button together and updates the per-button spinner. The
     * status is replaced only by a non-blank value, so setBusy(false, null) in a finally block
     * keeps whatever text the flow left. busyTarget is reset only after updateBusyVisuals has used
     * it.
     */
    private fun setBusy(isBusy: Boolean, status: String?) {
        binding.progress.isVisible = isBusy
        binding.btnLoginPassword.isEnabled = !isBusy
        binding.btnSendCode.isEnabled = !isBusy
        binding.btnVerifyCode.isEnabled = !isBusy
        binding.btnBack.isEnabled = !isBusy
        binding.btnResetPassword.isEnabled = !isBusy
        binding.btnTelegram.isEnabled = !isBusy
        binding.btnTelegramForm.isEnabled = !isBusy
        binding.btnGoogle.isEnabled = !isBusy
        binding.btnGoogleForm.isEnabled = !isBusy
        updateBusyVisuals(isBusy)
        if (!status.isNullOrBlank()) {
            binding.tvStatus.text = status
        }
        if (!isBusy) {
            busyTarget = BusyTarget.NONE
        }
    }

    /**
     * Points the blur view at the main content container, so both Telegram overlays show that
     * content blurred behind them. Auto update keeps the blur following changes underneath.
     */
    private fun setupTelegramOverlayBlur() {
        val background = "#10131A".toColorInt().toDrawable()
        binding.telegramAuthBlurView
            .setupWith(binding.authMainContentContainer, 4f, false)
            .setFrameClearDrawable(background)
            .setBlurRadius(18f)
        binding.telegramAuthBlurView.setBlurAutoUpdate(true)
    }

    /**
     * The blur view belongs to both overlays, so it is hidden only when the auth overlay is not
     * showing as well. hideTelegramAuthOverlay follows the same rule in reverse.
     */
    private fun hideTelegramReminderOverlay() {
        binding.telegramReminderOverlay.isGone = true
        if (!binding.telegramAuthOverlay.isVisible) {
            binding.telegramAuthBlurView.isVisible = false
            binding.telegramAuthBlurView.alpha = 0f
        }
    }

    /**
     * Replaces the reminder with the auth overlay while keeping the blur, and shows an
     * indeterminate progress with the given hint.
     */
    fun showTelegramAuthOverlay(hint: String) {
        binding.telegramReminderOverlay.isGone = true
        binding.telegramAuthBlurView.isVisible = true
        binding.telegramAuthBlurView.alpha = 1f
        binding.telegramAuthOverlay.isVisible = true
        binding.tvTelegramAuthOverlayHint.text = hint
        binding.telegramAuthOverlayProgress.isIndeterminate = true
    }

    fun hideTelegramAuthOverlay() {
        binding.telegramAuthOverlay.isVisible = false
        if (!binding.telegramReminderOverlay.isVisible) {
            binding.telegramAuthBlurView.isVisible = false
            binding.telegramAuthBlurView.alpha = 0f
        }
    }

    /**
     * Only the button named by busyTarget changes. Its inline spinner shows and its text is
     * emptied, or, for the Telegram and Google buttons, its alpha drops to 0.15. With isBusy false
     * every button gets its normal text back: the primary label is rebuilt from currentMode and
     * the code-requested flags, and on the landing view it keeps its current text.
     */
    private fun updateBusyVisuals(isBusy: Boolean) {
        binding.progressBtnLoginPassword.isVisible = isBusy && busyTarget == BusyTarget.LOGIN_LANDING
        binding.progressBtnSendCode.isVisible = isBusy && busyTarget == BusyTarget.REGISTER_LANDING
        binding.progressBtnVerifyCode.isVisible = isBusy && busyTarget == BusyTarget.FORM_PRIMARY
        binding.progressBtnTelegram.isVisible = isBusy && busyTarget == BusyTarget.TELEGRAM_LANDING
        binding.progressBtnTelegramForm.isVisible = isBusy && busyTarget == BusyTarget.TELEGRAM_FORM
        binding.progressBtnGoogle.isVisible = isBusy && busyTarget == BusyTarget.GOOGLE_LANDING
        binding.progressBtnGoogleForm.isVisible = isBusy && busyTarget == BusyTarget.GOOGLE_FORM

        binding.btnLoginPassword.text = if (isBusy && busyTarget == BusyTarget.LOGIN_LANDING) "" else "Войти"
        binding.btnSendCode.text = if (isBusy && busyTarget == BusyTarget.REGISTER_LANDING) "" else "Регистрация"
        binding.btnVerifyCode.text = if (isBusy && busyTarget == BusyTarget.FORM_PRIMARY) {
            ""
        } else {
            when (currentMode) {
                AuthMode.LOGIN -> "Вход"
                AuthMode.REGISTER -> if (registerCodeRequested) "Завершить регистрацию" else "Получить код подтверждения"
                AuthMode.RESET_PASSWORD -> if (resetCodeRequested) "Сменить пароль" else "Отправить код"
                AuthMode.NONE -> binding.btnVerifyCode.text
            }
        }

        binding.btnTelegram.alpha = if (isBusy && busyTarget == BusyTarget.TELEGRAM_LANDING) 0.15f else 1f
        binding.btnTelegramForm.alpha = if (isBusy && busyTarget == BusyTarget.TELEGRAM_FORM) 0.15f else 1f
        binding.btnGoogle.alpha = if (isBusy && busyTarget == BusyTarget.GOOGLE_LANDING) 0.15f else 1f
        binding.btnGoogleForm.alpha = if (isBusy && busyTarget == BusyTarget.GOOGLE_FORM) 0.15f else 1f
    }

    /**
     * Starts MainActivity in a fresh task. FLAG_ACTIVITY_CLEAR_TASK removes this activity and
     * anything under it, so pressing back on the main screen does not return here; finish also
     * ends this instance.
     */
    fun openMain() {
        MainActivity.resetAutoSelectionSession()
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
        finish()
    }

    /**
     * Identifies the button whose spinner shows during work. NONE means no button shows one.
     */
    private enum class BusyTarget {
        NONE,
        LOGIN_LANDING,
        REGISTER_LANDING,
        FORM_PRIMARY,
        TELEGRAM_LANDING,
        TELEGRAM_FORM,
        GOOGLE_LANDING,
        GOOGLE_FORM
    }

    /**
     * raw keeps the trimmed original message for the final fallback in prettifyAuthError, and
     * normalized is its lowercase form used for matching. Every flag defaults to false.
     */
    private data class AuthErrorDetails(
        val raw: String,
        val normalized: String,
        val isBadCredentials: Boolean = false,
        val isEmailAlreadyUsed: Boolean = false,
        val isInvalidEmail: Boolean = false,
        val isWeakPassword: Boolean = false,
        val isInvalidCode: Boolean = false,
        val isUserNotFound: Boolean = false,
        val isRateLimited: Boolean = false,
        val isTimeout: Boolean = false,
        val isNetwork: Boolean = false,
        val isServerError: Boolean = false,
        val isSubscriptionImportError: Boolean = false
    )

    /**
     * NONE is the landing view. The other values select the shared form's layout and its primary
     * action.
     */
    private enum class AuthMode {
        NONE,
        LOGIN,
        REGISTER,
        RESET_PASSWORD
    }

    /**
     * Adapts a lambda to TextWatcher, forwarding only afterTextChanged.
     */
    private class SimpleTextWatcher(
        private val onChange: (Editable?) -> Unit
    ) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        override fun afterTextChanged(s: Editable?) = onChange(s)
    }
}
