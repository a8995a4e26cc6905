package com.galvatia.product.android

import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.galvatia.product.android.session.SessionState
import com.galvatia.product.android.testing.AppDriver
import com.galvatia.product.android.testing.TestBackend
import com.galvatia.product.android.ui.theme.DefaultPalette
import com.galvatia.product.android.ui.theme.paletteOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/** The app from MainActivity: registration and sign-in, session restore, the legal consent gate, the main tabs and the theme. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    companion object {
        @get:ClassRule @JvmStatic val backend = TestBackend()
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val app = AppDriver(compose, backend)

    private fun tabsShown() = listOf("角色", "对话", "设置").all { app.seen(it) }

    @Test
    fun registerVerifySignInAcceptConsentReachTabsAndRelaunchStraightToThem() {
        val email = "start@example.com"
        app.waitFor(app.text(R.string.auth_register))
        app.click(R.string.auth_register)
        app.type(R.string.auth_email, email)
        app.type(R.string.auth_password, "secret-pass-1")
        app.type(R.string.confirm_password, "secret-pass-1")
        app.click(R.string.auth_register)
        app.waitFor(app.text(R.string.auth_verify_email))
        app.type(R.string.auth_code, backend.server.lastCode(email))
        app.click(R.string.confirm)
        app.waitFor("邮箱验证完成，请登录。", substring = true)
        // Back on login with the address filled in; the installation that registered is trusted.
        app.type(R.string.auth_password, "secret-pass-1")
        app.click(R.string.auth_login)
        app.waitFor(app.text(R.string.legal_title))
        assertFalse(tabsShown())
        app.click(R.string.legal_accept)
        app.until { tabsShown() }
        assertEquals(listOf(backend.server.legalVersion), backend.server.accounts[email]!!.acceptances)
        // A new process restores the stored session and remembers the consent.
        app.relaunch()
        app.until { tabsShown() }
        assertTrue(app.app.container.sessionManager.state.value is SessionState.Active)
        assertFalse(app.seen(app.text(R.string.legal_title)))
    }

    @Test
    fun aRestoreOnASlowServerOutlivesTheRecreatedActivity() {
        app.signIn("slow@example.com")
        app.waitFor(app.text(R.string.legal_accept))
        // A new process whose restore waits on the server while the activity is recreated (a rotation).
        backend.server.answerDelay = Duration.ofSeconds(2)
        app.relaunch()
        val started = System.nanoTime()
        app.until { System.nanoTime() - started > 1_000_000_000 }
        compose.activityRule.scenario.recreate()
        app.waitFor(app.text(R.string.legal_accept))
        backend.server.answerDelay = Duration.ZERO
        assertTrue(app.app.container.sessionManager.state.value is SessionState.Active)
        assertTrue(backend.server.sessions.values.none { it.revoked })
    }

    @Test
    fun declineDoesNotGoOn() {
        app.signIn("decline@example.com")
        app.waitFor(app.text(R.string.legal_decline))
        app.click(R.string.legal_decline)
        assertTrue(compose.activity.isFinishing)
        assertFalse(tabsShown())
        assertTrue(backend.server.accounts["decline@example.com"]!!.acceptances.isEmpty())
    }

    @Test
    fun unreadableSessionStoreShowsRetry() {
        // A directory where the session file belongs cannot be read: credential storage is unavailable.
        val sessionFile = File(app.app.filesDir, "session/session-v1.bin").apply { mkdirs() }
        app.relaunch()
        app.waitFor(app.text(R.string.credential_storage_unavailable))
        assertTrue(app.seen(app.text(R.string.credential_storage_help)))
        assertTrue(app.seen("无法读取本机登录状态"))
        sessionFile.delete()
        app.click(R.string.retry)
        app.waitFor(app.text(R.string.auth_welcome))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun paletteChangeRecoloursTheRunningUi() {
        app.signIn("palette@example.com")
        app.waitFor(app.text(R.string.legal_accept))
        // A point inside the accept button, clear of its label: the theme's primary colour.
        val bounds = compose.onNode(hasText(app.text(R.string.legal_accept)) and hasClickAction())
            .fetchSemanticsNode().boundsInWindow
        val x = (bounds.left + bounds.width * 0.1f).toInt()
        val y = bounds.center.y.toInt()
        assertEquals(DefaultPalette.accent.toArgb(), app.draw().getPixel(x, y))
        compose.runOnUiThread { app.app.container.appearanceStore.setPalette("forest-green") }
        assertEquals(paletteOf("forest-green").accent.toArgb(), app.draw().getPixel(x, y))
    }
}
