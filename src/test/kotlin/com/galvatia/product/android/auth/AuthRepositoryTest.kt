package com.galvatia.product.android.auth

import android.app.Application
import com.galvatia.product.android.network.ApiException
import com.galvatia.product.android.session.LogoutReason
import com.galvatia.product.android.session.SessionState
import com.galvatia.product.android.testing.TestBackend
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** AuthRepository against the control-plane stand-in: sign-up, sign-in and password reset. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AuthRepositoryTest {
    private var now = Instant.now()
    @get:Rule val backend = TestBackend { now }

    private val email = "user@example.com"
    private val password = "secret-pass-1"

    private fun codeOf(block: suspend () -> Unit): String =
        (runBlocking { runCatching { block() }.exceptionOrNull() } as ApiException).error.code

    /** A new installation id: the next sign-in comes from a device the account has not seen. */
    private fun newDevice() = backend.context.getSharedPreferences("installation", 0).edit().clear().commit()

    @Test
    fun registerVerifyAndResendWithCooldown() = runBlocking {
        val auth = backend.App().auth
        assertTrue(auth.registrationEnabled())
        val first = auth.register(email, password)
        val cooldown = runCatching { auth.resendEmailVerification(email) }.exceptionOrNull() as ApiException
        assertEquals("OTP_RESEND_COOLDOWN", cooldown.error.code)
        assertEquals(60, cooldown.error.retryAfterSeconds)

        now = now.plusSeconds(61)
        val resent = auth.resendEmailVerification(email)
        assertTrue(resent.challengeId != first.challengeId && resent.expiresIn in 1..600)
        auth.verifyEmail(resent.challengeId, backend.server.lastCode(email))
        assertEquals(LoginOutcome.Authenticated(email), auth.login(" $email ", password))

        backend.server.registrationEnabled = false
        assertFalse(auth.registrationEnabled())
        assertEquals("REGISTRATION_DISABLED", codeOf { auth.register("new@example.com", password) })
    }

    @Test
    fun signInOnANewDeviceNeedsTheMailedCode() = runBlocking {
        backend.App().signUp(email, password)
        newDevice()
        val app = backend.App()
        val challenge = app.auth.login(email, password) as LoginOutcome.NewDeviceChallenge
        assertEquals(SessionState.Restoring, app.sessionManager.state.value)
        app.auth.verifyDevice(challenge.challengeId, backend.server.lastCode(email), email)
        val active = app.sessionManager.state.value as SessionState.Active
        assertEquals(email, active.identity.email)
        assertEquals(2, backend.server.accounts.getValue(email).devices.size)
    }

    @Test
    fun codesAndCredentialsAreChecked() = runBlocking {
        val auth = backend.App().auth
        val challenge = auth.register(email, password)
        assertEquals("EMAIL_NOT_VERIFIED", codeOf { auth.login(email, password) })
        val wrong = if (backend.server.lastCode(email) == "000000") "111111" else "000000"
        assertEquals("CHALLENGE_INVALID", codeOf { auth.verifyEmail(challenge.challengeId, wrong) })
        now = now.plusSeconds(601) // past the 10 minute code lifetime
        assertEquals("CHALLENGE_INVALID", codeOf { auth.verifyEmail(challenge.challengeId, backend.server.lastCode(email)) })

        val again = auth.resendEmailVerification(email)
        auth.verifyEmail(again.challengeId, backend.server.lastCode(email))
        assertEquals("CHALLENGE_INVALID", codeOf { auth.verifyEmail(again.challengeId, backend.server.lastCode(email)) })
        assertEquals("INVALID_CREDENTIALS", codeOf { auth.login(email, "wrong-pass-1") })
    }

    @Test
    fun passwordResetEndsTheSession() = runBlocking {
        val app = backend.App().signUp(email, password)
        val challenge = app.auth.requestPasswordReset(email)
        app.auth.completePasswordReset(challenge.challengeId, backend.server.lastCode(email), "new-secret-2")
        assertEquals(SessionState.LoggedOut(LogoutReason.PASSWORD_RESET), app.sessionManager.state.value)
        assertTrue(backend.server.sessions.values.all { it.revoked })

        assertEquals("INVALID_CREDENTIALS", codeOf { app.auth.login(email, password) })
        assertEquals(LoginOutcome.Authenticated(email), app.auth.login(email, "new-secret-2"))
    }
}
