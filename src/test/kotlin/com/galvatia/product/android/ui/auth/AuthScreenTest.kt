package com.galvatia.product.android.ui.auth

import android.app.Application
import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.galvatia.product.android.R
import com.galvatia.product.android.session.SessionState
import com.galvatia.product.android.testing.TestBackend
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** AuthScreen driven like a user, through the real AuthViewModel, AuthRepository and SessionManager. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AuthScreenTest {
    @get:Rule(order = 0) val backend = TestBackend()
    /** The compose rule's host activity, which the app's manifest doesn't declare, made known to the package manager. */
    @get:Rule(order = 1) val host: ExternalResource = object : ExternalResource() {
        override fun before() {
            shadowOf(backend.context.packageManager)
                .addActivityIfNotPresent(ComponentName(backend.context, ComponentActivity::class.java))
        }
    }
    @get:Rule(order = 2) val compose = createComposeRule()

    private val email = "user@example.com"
    private lateinit var app: TestBackend.App
    private lateinit var viewModel: AuthViewModel

    private fun show() {
        app = backend.App()
        viewModel = AuthViewModel(app.auth, app.sessionManager)
        compose.setContent { AuthScreen(viewModel) }
    }

    private fun text(id: Int, vararg args: Any) = backend.context.getString(id, *args)
    private fun seen(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(10_000) { seen(text, substring) }
    private fun type(field: Int, value: String) = compose.onNodeWithText(text(field)).performTextInput(value)
    private fun click(label: Int) = compose.onNode(hasText(text(label)) and hasClickAction()).performScrollTo().performClick()
    /** Idles the main looper while waiting: the view model's coroutines resume there. */
    private fun until(condition: () -> Boolean) = compose.waitUntil(10_000) {
        compose.waitForIdle()
        condition()
    }
    private fun waitActive() = until { app.sessionManager.state.value is SessionState.Active }

    /** A new installation id: the next sign-in comes from a device the account has not seen. */
    private fun newInstallation() =
        backend.context.getSharedPreferences("installation", Context.MODE_PRIVATE).edit().clear().commit()

    @Test
    fun registerVerifyEmailAndSignIn() {
        show()
        waitFor(text(R.string.auth_register))
        click(R.string.auth_register)
        type(R.string.auth_email, email)
        type(R.string.auth_password, "secret-pass-1")
        type(R.string.confirm_password, "secret-pass-1")
        click(R.string.auth_register)
        waitFor(text(R.string.auth_verify_email))
        type(R.string.auth_code, backend.server.lastCode(email))
        click(R.string.confirm)
        waitFor("邮箱验证完成，请登录。", substring = true)
        // Back on login with the address filled in; the installation that registered is trusted.
        type(R.string.auth_password, "secret-pass-1")
        click(R.string.auth_login)
        waitActive()
        // A session that ends from elsewhere brings the login back with its notice.
        runBlocking { app.sessionManager.clearAfterRemoteRevocation() }
        waitFor("登录已失效，请重新登录。")
        compose.onNodeWithText(text(R.string.auth_welcome)).assertExists()
    }

    @Test
    fun newDeviceIsVerifiedWithTheMailedCodeAfterAWrongOne() {
        backend.App().signUp(email, "secret-pass-1")
        newInstallation()
        show()
        type(R.string.auth_email, email)
        type(R.string.auth_password, "secret-pass-1")
        click(R.string.auth_login)
        waitFor(text(R.string.auth_verify_device))
        // The code's remaining time and the resend cooldown are shown; resend waits.
        compose.onNodeWithText("验证码有效期还剩", substring = true).assertExists()
        compose.onNodeWithText("秒后可重新发送", substring = true).assertExists()
        compose.onNode(hasText(text(R.string.resend_code)) and hasClickAction()).assertIsNotEnabled()
        val code = backend.server.lastCode(email)
        type(R.string.auth_code, if (code == "000000") "111111" else "000000")
        click(R.string.auth_confirm_login)
        waitFor("验证码无效或已过期。")
        compose.onNodeWithText(text(R.string.auth_code)).performTextClearance()
        type(R.string.auth_code, code)
        click(R.string.auth_confirm_login)
        waitActive()
    }

    @Test
    fun passwordResetWithTheMailedCode() {
        backend.App().signUp(email, "secret-pass-1")
        show()
        click(R.string.auth_forgot_password)
        type(R.string.auth_email, email)
        click(R.string.auth_send_reset_code)
        waitFor(text(R.string.auth_new_password))
        type(R.string.auth_code, backend.server.lastCode(email))
        type(R.string.auth_new_password, "new-pass-22")
        type(R.string.confirm_new_password, "new-pass-22")
        click(R.string.auth_reset)
        waitFor("密码已重置，请使用新密码登录。")
        type(R.string.auth_password, "new-pass-22")
        click(R.string.auth_login)
        waitActive()
    }

    @Test
    fun unverifiedEmailOffersResendAndClosedRegistrationIsHidden() {
        runBlocking { backend.App().auth.register(email, "secret-pass-1") }
        backend.server.registrationEnabled = false
        backend.server.resendCooldownSeconds = 0
        show()
        // No register button once the server has said registration is closed.
        until { viewModel.ui.value.registration == RegistrationAvailability.Disabled }
        compose.onNode(hasText(text(R.string.auth_register)) and hasClickAction()).assertDoesNotExist()
        type(R.string.auth_email, email)
        type(R.string.auth_password, "secret-pass-1")
        click(R.string.auth_login)
        waitFor("请先完成邮箱验证。")
        click(R.string.auth_resend_email)
        waitFor(text(R.string.auth_verify_email))
    }
}
