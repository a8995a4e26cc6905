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

/** The app from MainActivity: session restore, sign-in, the legal consent gate, the main tabs and the theme. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    companion object {
        @get:ClassRule @JvmStatic val backend = TestBackend()
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val app = AppDriver(compose, backend)

    private fun tabsShown() = listOf("角色", "对话", "设置").all { app.seen(it) }

    @Test
    fun signInAcceptConsentReachTabsAndRelaunchStraightToThem() {
        val email = "start@example.com"
        app.signIn(email)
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
