/*
 * Covers the sign-in flows of MainActivity other than registration: a new device confirmed by
 * code, a password reset, an unverified email while registration is closed, and a session revoked
 * on the server. Each test drives the screens through AppDriver and reads mailed codes from the
 * shared TestBackend server. Accounts the test needs in advance are created directly through a
 * TestBackend.App, outside the UI. Server switches changed by a test are reset after it, because
 * the server serves the whole class.
 */
package com.galvatia.product.android.ui.auth

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.lifecycle.ViewModelProvider
import com.galvatia.product.android.MainActivity
import com.galvatia.product.android.R
import com.galvatia.product.android.testing.AppDriver
import com.galvatia.product.android.testing.TestBackend
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Instant

/** The sign-in screens from MainActivity beyond registration (StartTest): new device, reset, unverified email, revoked session. */
@RunWith(RobolectricTestRunner::class)
class AuthScreenTest {
    companion object {
        /**
         * One server for the class; each test uses its own email so existing accounts don't
         * collide.
         */
        @get:ClassRule @JvmStatic val backend = TestBackend()
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val app = AppDriver(compose, backend)

    /** The server outlives each test: the others register their accounts. */
    @After fun reopenRegistration() {
        // Runs after every test, so a test that closes registration cannot break sign-up in the
        // ones after it.
        backend.server.registrationEnabled = true
    }

    @Test
    fun newDeviceIsVerifiedWithTheMailedCodeAfterAWrongOne() {
        val email = "device@example.com"
        // With newDevice set, AppDriver's sign-in is expected to end at the device verification
        // screen.
        app.signIn(email, newDevice = true)
        app.waitFor(app.text(R.string.auth_verify_device))
        // The code's remaining time and the resend cooldown are shown; resend waits.
        compose.onNodeWithText("验证码有效期还剩", substring = true).assertExists()
        compose.onNodeWithText("秒后可重新发送", substring = true).assertExists()
        // Resend stays disabled while its cooldown runs.
        compose.onNode(hasText(app.text(R.string.resend_code)) and hasClickAction()).assertIsNotEnabled()
        val code = backend.server.lastCode(email)
        // A wrong six-digit code: 000000, or 111111 when the mailed code is 000000.
        app.type(R.string.auth_code, if (code == "000000") "111111" else "000000")
        app.click(R.string.auth_confirm_login)
        app.waitFor("验证码无效或已过期。")
        compose.onNodeWithText(app.text(R.string.auth_code)).performTextClearance()
        app.type(R.string.auth_code, code)
        app.click(R.string.auth_confirm_login)
        app.waitFor(app.text(R.string.legal_title))
    }

    @Test
    fun passwordResetWithTheMailedCode() {
        val email = "reset@example.com"
        app.waitFor(app.text(R.string.auth_welcome))
        // The account is signed up outside the UI, so the app still shows the welcome screen for
        // the forgot-password path.
        backend.App().signUp(email)
        app.click(R.string.auth_forgot_password)
        app.type(R.string.auth_email, email)
        app.click(R.string.auth_send_reset_code)
        app.waitFor(app.text(R.string.auth_new_password))
        app.type(R.string.auth_code, backend.server.lastCode(email))
        app.type(R.string.auth_new_password, "new-pass-22")
        app.type(R.string.confirm_new_password, "new-pass-22")
        app.click(R.string.auth_reset)
        app.waitFor("密码已重置，请使用新密码登录。")
        app.type(R.string.auth_password, "new-pass-22")
        app.click(R.string.auth_login)
        app.waitFor(app.text(R.string.legal_title))
    }

    @Test
    fun unverifiedEmailOffersResendAndClosedRegistrationIsHidden() {
        val email = "unverified@example.com"
        // Registers without verifying, leaving the email unverified.
        runBlocking { backend.App().auth.register(email, "secret-pass-1") }
        backend.server.registrationEnabled = false
        // Zero cooldown lets the resend below send at once.
        backend.server.resendCooldownSeconds = 0
        // A start after the server closed registration: no register button.
        app.relaunch()
        // Waits on the view model's registration state, because the button's absence alone could
        // just mean the state has not loaded.
        app.until { ViewModelProvider(compose.activity)[AuthViewModel::class.java].ui.value.registration == RegistrationAvailability.Disabled }
        assertFalse(app.seen(app.text(R.string.auth_register)))
        app.login(email)
        app.waitFor("请先完成邮箱验证。")
        app.click(R.string.auth_resend_email)
        app.waitFor(app.text(R.string.auth_verify_email))
    }

    @Test
    fun sessionRevokedElsewhereBringsTheLoginBackWithItsNotice() {
        val email = "revoked@example.com"
        app.signIn(email)
        app.waitFor(app.text(R.string.legal_accept))
        // The device is revoked on the server: the app's next request ends its session.
        backend.server.accounts[email]!!.devices.values.forEach { it.revokedAt = Instant.now() }
        // Accepting the terms sends the next request, which the server refuses; the app then
        // returns to sign-in with its notice.
        app.click(R.string.legal_accept)
        app.waitFor("登录已失效，请重新登录。")
        compose.onNodeWithText(app.text(R.string.auth_welcome)).assertExists()
    }
}
