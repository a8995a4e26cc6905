/*
 * Drives the sign-in screens as one immutable AuthUiState exposed through a StateFlow. Input
 * handlers sanitise fields and clear errors, and submit methods validate locally before
 * launchRequest runs a repository call with loading set, where handleFailure turns any exception
 * into error text. Each stage (login, register, email check, new-device check, reset request and
 * completion) is an AuthStep carrying a challenge id, email and expiry, and the resend methods
 * swap in a fresh challenge plus a cooldown. Two coroutines started in init load registration
 * availability and follow SessionManager: they wipe secrets once a session is active and return to
 * login with a notice when an active session logs out. Every change goes through _ui.update, so
 * concurrent coroutines apply their copies atomically.
 */
package com.galvatia.product.android.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galvatia.product.android.auth.AuthRepository
import com.galvatia.product.android.auth.LoginOutcome
import com.galvatia.product.android.network.ApiException
import com.galvatia.product.android.session.LogoutReason
import com.galvatia.product.android.session.SessionManager
import com.galvatia.product.android.session.SessionState
import com.galvatia.product.android.ui.userMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * initialNotice becomes the first notice shown, before any request runs.
 */
class AuthViewModel(
    private val authRepository: AuthRepository,
    private val sessionManager: SessionManager,
    initialNotice: String? = null,
) : ViewModel() {
    /**
     * Only notice is seeded here; every other field starts from AuthUiState's own defaults.
     */
    private val _ui = MutableStateFlow(
        AuthUiState(
            notice = initialNotice,
        ),
    )
    val ui: StateFlow<AuthUiState> = _ui.asStateFlow()

    /**
     * Set on the first Active state, so a LoggedOut emitted before any sign-in neither resets the
     * screen nor shows a logout notice; only a real active-to-logged-out transition does.
     */
    private var wasActive = false

    init {
        viewModelScope.launch {
            // The boolean maps to Enabled or Disabled in the copy below, and all other fields are
            // left as they are.
            val enabled = authRepository.registrationEnabled()
            _ui.update {
                it.copy(
                    registration = if (enabled) RegistrationAvailability.Enabled else RegistrationAvailability.Disabled,
                )
            }
        }

        viewModelScope.launch {
            // This collector lives as long as viewModelScope, so it reacts to every session change
            // while the ViewModel exists.
            sessionManager.state.collect { state ->
                if (state is SessionState.Active) {
                    wasActive = true
                    // Runs on every Active emission, so passwords and codes typed before sign-in
                    // never outlive the session start.
                    clearSensitive()
                    // Skips the logout branch for this emission only; collection continues.
                    return@collect
                }

                // The flag is reset before updating, so a repeated LoggedOut emission does not
                // reset the form a second time.
                if (state is SessionState.LoggedOut && wasActive) {
                    wasActive = false
                    _ui.update {
                        it.copy(
                            step = AuthStep.Login,
                            loading = false,
                            resending = false,
                            errorMessage = null,
                            errorCode = null,
                            notice = logoutNotice(state.reason),
                            resendAvailableAtMillis = null,
                        )
                    }
                    // Secrets are dropped here too, so the login form shown after logout starts
                    // with empty password and code fields.
                    clearSensitive()
                }
            }
        }
    }

    fun onEmailChange(value: String) {
        // Email is capped at 320 characters, and editing clears both the message and the server
        // error code so a stale code no longer drives the UI.
        _ui.update { it.copy(email = value.take(320), errorMessage = null, errorCode = null) }
    }

    fun onPasswordChange(value: String) {
        _ui.update { it.copy(password = value.take(128), errorMessage = null, errorCode = null) }
    }

    fun onConfirmPasswordChange(value: String) {
        // Only errorMessage is cleared here; errorCode is left untouched.
        _ui.update { it.copy(confirmPassword = value.take(128), errorMessage = null) }
    }

    fun onCodeChange(value: String) {
        _ui.update {
            // Keeps digits only and then the first six, e.g. "12a 34-567" becomes "123456".
            it.copy(code = value.filter { char -> char.isDigit() }.take(6), errorMessage = null, errorCode = null)
        }
    }

    fun onNewPasswordChange(value: String) {
        // Reset passwords are capped at PASSWORD_MAX, whereas the login password field allows up
        // to 128 and relies on the register check to reject anything over 16.
        _ui.update { it.copy(newPassword = value.take(PASSWORD_MAX), errorMessage = null) }
    }

    fun onConfirmNewPasswordChange(value: String) {
        _ui.update { it.copy(confirmNewPassword = value.take(PASSWORD_MAX), errorMessage = null) }
    }

    fun togglePasswordVisibility() {
        _ui.update { it.copy(passwordVisible = !it.passwordVisible) }
    }

    fun clearNotice() {
        _ui.update { it.copy(notice = null) }
    }

    fun backToLogin() {
        // Ignored while a request is in flight, because that request's completion would set the
        // step again anyway.
        if (_ui.value.loading) return
        _ui.update {
            it.copy(
                step = AuthStep.Login,
                password = "",
                confirmPassword = "",
                code = "",
                newPassword = "",
                confirmNewPassword = "",
                loading = false,
                resending = false,
                errorMessage = null,
                errorCode = null,
                resendAvailableAtMillis = null,
            )
        }
    }

    /**
     * The email is kept while passwords and the code are cleared, so the user can register with
     * the address already typed.
     */
    fun goRegister() {
        _ui.update {
            it.copy(
                step = AuthStep.Register,
                errorMessage = null,
                errorCode = null,
                notice = null,
                password = "",
                confirmPassword = "",
                code = "",
            )
        }
    }

    fun goResetRequest() {
        _ui.update {
            it.copy(
                step = AuthStep.ResetRequest,
                errorMessage = null,
                errorCode = null,
                notice = null,
                password = "",
                confirmPassword = "",
                code = "",
            )
        }
    }

    fun submitLogin() {
        val current = _ui.value
        // The loading guard stops a second tap from launching a duplicate login.
        if (current.loading) return
        val email = current.email.trim()
        if (email.isEmpty()) {
            setError("请输入邮箱。")
            return
        }
        // The password is checked untrimmed, so spaces count as characters.
        if (current.password.isEmpty()) {
            setError("请输入密码。")
            return
        }

        launchRequest {
            when (val outcome = authRepository.login(email, current.password)) {
                is LoginOutcome.Authenticated -> {
                    _ui.update { it.copy(loading = false) }
                }

                is LoginOutcome.NewDeviceChallenge -> {
                    // now is read once so expiry and cooldown share a base: with expiresIn 300,
                    // the expiry is now + 300,000 ms and resend opens at now + 60,000 ms.
                    val now = now()
                    _ui.update {
                        // The password is deliberately kept, because resendDeviceCode repeats the
                        // login with it.
                        it.copy(
                            step = AuthStep.VerifyDevice(
                                challengeId = outcome.challengeId,
                                email = email,
                                expiresAtMillis = now + outcome.expiresIn * 1000L,
                            ),
                            code = "",
                            notice = "新设备需要邮箱验证码确认。",
                            resendAvailableAtMillis = now + RESEND_COOLDOWN_MS,
                            loading = false,
                        )
                    }
                }
            }
        }
    }

    fun submitRegister() {
        val current = _ui.value
        if (current.loading) return
        val email = current.email.trim()
        if (email.isEmpty()) {
            setError("请输入邮箱。")
            return
        }
        // The range is inclusive: 8 and 16 characters pass, while 7 and 17 are rejected.
        if (current.password.length !in PASSWORD_MIN..PASSWORD_MAX) {
            setError("密码需要 8–16 位。")
            return
        }
        if (current.password != current.confirmPassword) {
            setError("两次输入的密码不一致。")
            return
        }

        launchRequest {
            // A failure here reaches handleFailure through launchRequest, leaving the Register
            // step and the typed fields in place.
            val challenge = authRepository.register(email, current.password)
            val now = now()
            _ui.update {
                it.copy(
                    step = AuthStep.VerifyEmail(
                        challengeId = challenge.challengeId,
                        email = email,
                        expiresAtMillis = now + challenge.expiresIn * 1000L,
                    ),
                    password = "",
                    confirmPassword = "",
                    code = "",
                    notice = "验证码已发送到你的邮箱。",
                    resendAvailableAtMillis = now + RESEND_COOLDOWN_MS,
                    loading = false,
                )
            }
        }
    }

    fun submitVerifyEmail() {
        val current = _ui.value
        // This is a no-op unless the current step is VerifyEmail, which also supplies the
        // challenge id and the address.
        val verify = current.step as? AuthStep.VerifyEmail ?: return
        if (current.loading) return
        if (!current.code.validCode()) {
            setError("请输入 6 位验证码。")
            return
        }

        launchRequest {
            // The result is not used; success returns to login with the verified email filled in.
            authRepository.verifyEmail(verify.challengeId, current.code)
            _ui.update {
                it.copy(
                    step = AuthStep.Login,
                    loading = false,
                    email = verify.email,
                    password = "",
                    confirmPassword = "",
                    code = "",
                    notice = "邮箱验证完成，请登录。首次在此设备登录还需要一次邮箱确认。",
                    resendAvailableAtMillis = null,
                )
            }
        }
    }

    fun submitVerifyDevice() {
        val current = _ui.value
        val verify = current.step as? AuthStep.VerifyDevice ?: return
        if (current.loading) return
        if (!current.code.validCode()) {
            setError("请输入 6 位验证码。")
            return
        }

        launchRequest {
            // The step is not changed on success; only secrets and the cooldown are cleared.
            authRepository.verifyDevice(verify.challengeId, current.code, verify.email)
            _ui.update {
                it.copy(
                    password = "",
                    confirmPassword = "",
                    code = "",
                    loading = false,
                    resendAvailableAtMillis = null,
                )
            }
        }
    }

    fun resendEmailVerification() {
        val current = _ui.value
        val verify = current.step as? AuthStep.VerifyEmail ?: return
        // Refused while another resend runs or before the cooldown passes; a null cooldown counts
        // as ready.
        if (current.resending || !current.resendReady()) return

        // This uses resending rather than launchRequest, so loading stays false and the current
        // notice remains until the new one replaces it.
        viewModelScope.launch {
            _ui.update { it.copy(resending = true, errorMessage = null, errorCode = null) }
            try {
                val challenge = authRepository.resendEmailVerification(verify.email)
                val now = now()
                _ui.update {
                    it.copy(
                        step = AuthStep.VerifyEmail(
                            challengeId = challenge.challengeId,
                            email = verify.email,
                            expiresAtMillis = now + challenge.expiresIn * 1000L,
                        ),
                        notice = "如果该邮箱尚未验证，新的验证码已发送。",
                        resendAvailableAtMillis = now + RESEND_COOLDOWN_MS,
                        resending = false,
                    )
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                handleFailure(cause)
            }
        }
    }

    fun resendDeviceCode() {
        val current = _ui.value
        val verify = current.step as? AuthStep.VerifyDevice ?: return
        if (current.resending || !current.resendReady()) return

        // A new device code is requested by repeating the login, which needs the password.
        if (current.password.isEmpty()) {
            // The user is sent back to Login with an explanation, since no new device code can be
            // requested without the password.
            _ui.update {
                it.copy(
                    step = AuthStep.Login,
                    errorMessage = "请重新输入密码后再获取验证码。",
                )
            }
            return
        }

        viewModelScope.launch {
            _ui.update { it.copy(resending = true, errorMessage = null, errorCode = null) }
            try {
                // The login is repeated with the email stored in the challenge, not with whatever
                // the email field holds now.
                when (val outcome = authRepository.login(verify.email, current.password)) {
                    is LoginOutcome.Authenticated -> {
                        // If the repeated login authenticates outright, only the resend flag is
                        // cleared.
                        _ui.update { it.copy(resending = false) }
                    }

                    is LoginOutcome.NewDeviceChallenge -> {
                        val now = now()
                        _ui.update {
                            it.copy(
                                step = AuthStep.VerifyDevice(
                                    challengeId = outcome.challengeId,
                                    email = verify.email,
                                    expiresAtMillis = now + outcome.expiresIn * 1000L,
                                ),
                                notice = "新的验证码已发送。",
                                resendAvailableAtMillis = now + RESEND_COOLDOWN_MS,
                                resending = false,
                            )
                        }
                    }
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                // A rate-limit reply carries retryAfterSeconds; a value of 45 sets the cooldown to
                // now + 45,000 ms, so resend stays disabled for exactly the server's wait.
                val body = (cause as? ApiException)?.error
                val retryAfter = body?.retryAfterSeconds
                if (body != null && retryAfter != null && retryAfter > 0) {
                    _ui.update {
                        it.copy(
                            errorCode = body.code,
                            resendAvailableAtMillis = now() + retryAfter * 1000L,
                            errorMessage = cause.userMessage(),
                            resending = false,
                        )
                    }
                } else {
                    // Errors without a positive retry delay take the general path, which also
                    // clears loading and resending.
                    handleFailure(cause)
                }
            }
        }
    }

    fun submitPasswordResetRequest() {
        val current = _ui.value
        if (current.loading) return
        val email = current.email.trim()
        if (email.isEmpty()) {
            setError("请输入邮箱。")
            return
        }

        launchRequest {
            // The reply moves the form to ResetComplete, where the code and the new password are
            // entered.
            val challenge = authRepository.requestPasswordReset(email)
            val now = now()
            _ui.update {
                it.copy(
                    step = AuthStep.ResetComplete(
                        challengeId = challenge.challengeId,
                        email = email,
                        expiresAtMillis = now + challenge.expiresIn * 1000L,
                    ),
                    code = "",
                    notice = "如果该邮箱已注册，验证码已发送。",
                    resendAvailableAtMillis = now + RESEND_COOLDOWN_MS,
                    loading = false,
                )
            }
        }
    }

    fun submitPasswordResetComplete() {
        val current = _ui.value
        val reset = current.step as? AuthStep.ResetComplete ?: return
        if (current.loading) return
        if (!current.code.validCode()) {
            setError("请输入 6 位验证码。")
            return
        }
        // This is the same inclusive 8 to 16 rule as registration, applied to the new password.
        if (current.newPassword.length !in PASSWORD_MIN..PASSWORD_MAX) {
            setError("新密码需要 8–16 位。")
            return
        }
        if (current.newPassword != current.confirmNewPassword) {
            setError("两次输入的新密码不一致。")
            return
        }

        launchRequest {
            // On success every password and code is cleared and login opens with the reset email
            // filled in.
            authRepository.completePasswordReset(reset.challengeId, current.code, current.newPassword)
            _ui.update {
                it.copy(
                    step = AuthStep.Login,
                    loading = false,
                    email = reset.email,
                    password = "",
                    confirmPassword = "",
                    code = "",
                    newPassword = "",
                    confirmNewPassword = "",
                    notice = "密码已重置，请使用新密码登录。",
                    resendAvailableAtMillis = null,
                )
            }
        }
    }

    fun resendPasswordResetCode() {
        val current = _ui.value
        val reset = current.step as? AuthStep.ResetComplete ?: return
        if (current.resending || !current.resendReady()) return

        viewModelScope.launch {
            _ui.update { it.copy(resending = true, errorMessage = null, errorCode = null) }
            try {
                // A reset code is resent by repeating the reset request for the stored email,
                // which yields a new challenge id that replaces the old one.
                val challenge = authRepository.requestPasswordReset(reset.email)
                val now = now()
                _ui.update {
                    it.copy(
                        step = AuthStep.ResetComplete(
                            challengeId = challenge.challengeId,
                            email = reset.email,
                            expiresAtMillis = now + challenge.expiresIn * 1000L,
                        ),
                        notice = "如果该邮箱已注册，新的验证码已发送。",
                        resendAvailableAtMillis = now + RESEND_COOLDOWN_MS,
                        resending = false,
                    )
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                handleFailure(cause)
            }
        }
    }

    /**
     * Starts email verification from the login screen using the typed address; only resending is
     * checked here, not the cooldown.
     */
    fun resendEmailFromLoginError() {
        val email = _ui.value.email.trim()
        if (email.isEmpty() || _ui.value.resending) return
        viewModelScope.launch {
            _ui.update { it.copy(resending = true, errorMessage = null, errorCode = null) }
            try {
                val challenge = authRepository.resendEmailVerification(email)
                val now = now()
                _ui.update {
                    it.copy(
                        step = AuthStep.VerifyEmail(
                            challengeId = challenge.challengeId,
                            email = email,
                            expiresAtMillis = now + challenge.expiresIn * 1000L,
                        ),
                        code = "",
                        notice = "如果该邮箱尚未验证，验证码已发送。",
                        resendAvailableAtMillis = now + RESEND_COOLDOWN_MS,
                        resending = false,
                    )
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                handleFailure(cause)
            }
        }
    }

    /**
     * Sets loading and clears error and notice before running the block, so every success path in
     * a block must set loading = false itself, while failures reset it through handleFailure.
     */
    private fun launchRequest(block: suspend () -> Unit) {
        viewModelScope.launch {
            _ui.update { it.copy(loading = true, errorMessage = null, errorCode = null, notice = null) }
            try {
                block()
            } catch (cause: CancellationException) {
                // CancellationException is itself an Exception, so it must be caught first and
                // rethrown to let cancellation end the coroutine instead of showing an error.
                throw cause
            } catch (cause: Exception) {
                handleFailure(cause)
            }
        }
    }

    private fun handleFailure(cause: Exception) {
        // Only an ApiException with an error body gives a code; every other failure leaves
        // errorCode null.
        val code = (cause as? ApiException)?.error?.code
        _ui.update {
            it.copy(
                loading = false,
                resending = false,
                errorCode = code,
                errorMessage = cause.userMessage(),
            )
        }
    }

    /**
     * Local validation errors never carry a server code, so any earlier code is cleared.
     */
    private fun setError(message: String) {
        _ui.update { it.copy(errorMessage = message, errorCode = null) }
    }

    /**
     * With the cooldown set at 1,000,060,000 and the clock at 1,000,030,000, this returns false;
     * once the clock reaches 1,000,060,000 it returns true.
     */
    private fun AuthUiState.resendReady(): Boolean =
        resendAvailableAtMillis?.let { now() >= it } ?: true

    /**
     * Called on every Active session emission and after a logout reset; the email and step are
     * left alone.
     */
    private fun clearSensitive() {
        // Drops every entered password and code from the UI state.
        _ui.update {
            it.copy(
                password = "",
                confirmPassword = "",
                code = "",
                newPassword = "",
                confirmNewPassword = "",
            )
        }
    }

    /**
     * Requires exactly six ASCII digits, whereas onCodeChange keeps any character isDigit accepts,
     * so non-ASCII digits pass input but fail here.
     */
    private fun String.validCode() = matches(CODE_PATTERN)

    /**
     * Expiries and cooldowns use wall-clock time, so changing the device clock moves them.
     */
    private fun now(): Long = System.currentTimeMillis()

    private companion object {
        const val PASSWORD_MIN = 8
        const val PASSWORD_MAX = 16
        // Each new challenge starts a 60-second wait before a resend is allowed.
        const val RESEND_COOLDOWN_MS = 60_000L
        // The pattern is anchored at both ends, so a longer string containing six digits does not
        // match.
        val CODE_PATTERN = Regex("^[0-9]{6}$")
    }
}

/**
 * Maps the reason a session ended to a notice for the login screen. USER and NONE give null, so no
 * notice appears.
 */
internal fun logoutNotice(reason: LogoutReason): String? = when (reason) {
    LogoutReason.USER, LogoutReason.NONE -> null
    LogoutReason.SESSION_EXPIRED -> "登录已过期，请重新登录。"
    LogoutReason.REMOTE_REVOKED -> "登录已失效，请重新登录。"
    LogoutReason.PASSWORD_RESET -> "密码已重置，请使用新密码登录。"
    LogoutReason.STORAGE_ERROR -> "本机登录状态已损坏，请重新登录。"
}
