package com.galvatia.product.android.account

import android.app.Application
import com.galvatia.product.android.auth.LoginOutcome
import com.galvatia.product.android.network.ApiException
import com.galvatia.product.android.session.LogoutReason
import com.galvatia.product.android.session.LogoutResult
import com.galvatia.product.android.session.SessionState
import com.galvatia.product.android.testing.TestBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** AccountRepository against the control-plane stand-in: usage, devices, logout and deletion. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AccountRepositoryTest {
    @get:Rule val backend = TestBackend()

    private val email = "user@example.com"
    private val password = "secret-pass-1"

    private val TestBackend.App.account get() = AccountRepository(apiClient, sessionManager)
    private fun TestBackend.App.state() = sessionManager.state.value

    private fun codeOf(block: suspend () -> Unit): String =
        (runBlocking { runCatching { block() }.exceptionOrNull() } as ApiException).error.code

    private fun wrongCode() = if (backend.server.lastCode(email) == "000000") "111111" else "000000"

    /** The same account signed in from a second installation, verified with the mailed code. */
    private fun secondDevice(): TestBackend.App = backend.App().apply {
        backend.context.getSharedPreferences("installation", 0).edit().clear().commit()
        runBlocking {
            val challenge = auth.login(email, password) as LoginOutcome.NewDeviceChallenge
            auth.verifyDevice(challenge.challengeId, backend.server.lastCode(email), email)
        }
    }

    @Test
    fun usageAndDevicesWithRevoke() = runBlocking {
        val first = backend.App().signUp(email, password)
        val usage = first.account.usage()
        assertEquals(UsageToday(200_000, 0, 200_000, usage.resetInSeconds), usage)
        val second = secondDevice()
        val devices = first.account.devices()
        assertEquals(2, devices.size)
        assertTrue(devices.none { it.isRevoked } && devices.all { it.createdAt != null && it.lastSeenAt != null })

        // Revoking the other device ends its session there; revoking this one ends it here.
        val secondId = second.sessionManager.identity!!.deviceId
        first.account.revoke(secondId)
        assertEquals(1, first.account.devices().count { it.isRevoked })
        codeOf { second.account.usage() }
        assertEquals(SessionState.LoggedOut(LogoutReason.REMOTE_REVOKED), second.state())
        assertEquals("DEVICE_NOT_FOUND", codeOf { first.account.revoke(secondId) })
        first.account.revoke(first.sessionManager.identity!!.deviceId)
        assertEquals(SessionState.LoggedOut(LogoutReason.REMOTE_REVOKED), first.state())
    }

    @Test
    fun logoutAndLogoutEverywhere() = runBlocking {
        val first = backend.App().signUp(email, password)
        assertEquals(LogoutResult(true, true), first.account.logoutCurrent())
        assertEquals(SessionState.LoggedOut(LogoutReason.USER), first.state())
        assertTrue(backend.server.sessions.values.single().revoked)

        first.auth.login(email, password)
        val second = secondDevice()
        assertEquals(LogoutResult(true, true), second.account.logoutAll())
        assertEquals(SessionState.LoggedOut(LogoutReason.USER), second.state())
        assertEquals("REFRESH_INVALID", codeOf { first.account.devices() })
        assertEquals(SessionState.LoggedOut(LogoutReason.REMOTE_REVOKED), first.state())
    }

    @Test
    fun accountDeletionWithTheMailedCode() = runBlocking {
        val app = backend.App().signUp(email, password)
        val challenge = app.account.requestAccountDeletion()
        assertEquals("CHALLENGE_INVALID", codeOf { app.account.deleteAccount(challenge.challengeId, wrongCode()) })
        app.account.deleteAccount(challenge.challengeId, backend.server.lastCode(email))
        assertTrue(backend.server.accounts.getValue(email).deleted)
        assertTrue(app.account.clearDeletedAccountSession())
        assertEquals(SessionState.LoggedOut(LogoutReason.USER), app.state())
        assertEquals("INVALID_CREDENTIALS", codeOf { app.auth.login(email, password) })
    }
}
