/*
 * Tests SessionManager against the test backend's session store. restore reads the session file
 * written at sign-up and refreshes it. Access tokens are refreshed near expiry or once after a
 * rejection. A revoked device or a replayed refresh token logs out with REMOTE_REVOKED. Each
 * backend.App() is a new app instance, and a later one can restore what an earlier one stored.
 * serverRefreshToken shows whether a refresh happened, since every refresh changes the token the
 * server holds.
 */
package com.galvatia.product.android.session

import android.app.Application
import com.galvatia.product.android.account.AccountRepository
import com.galvatia.product.android.network.ApiException
import com.galvatia.product.android.testing.TestBackend
import java.io.File
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** SessionManager against the control-plane stand-in: restore, token refresh and revocation. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SessionManagerTest {
    @get:Rule val backend = TestBackend()

    private val sessionFile get() = File(backend.context.filesDir, "session/session-v1.bin")
    /**
     * single fails the test if more or fewer than one session is unrevoked.
     */
    private fun serverRefreshToken() = backend.server.sessions.values.single { !it.revoked }.refreshToken

    private suspend fun usageOf(app: TestBackend.App) = AccountRepository(app.apiClient, app.sessionManager).usage()

    /**
     * Fails the test unless the block throws an ApiException, which it returns for checks on its
     * error.
     */
    private fun failureOf(block: suspend () -> Unit): ApiException =
        runBlocking { runCatching { block() }.exceptionOrNull() } as ApiException

    @Test
    fun restoreAtStartReadsTheStoredSession() = runBlocking {
        // With no session file, restore ends in LoggedOut with reason NONE.
        val empty = backend.App().sessionManager.also { it.restore() }
        assertEquals(SessionState.LoggedOut(LogoutReason.NONE), empty.state.value)

        val signedIn = backend.App().signUp()
        val before = serverRefreshToken()
        val restarted = backend.App().sessionManager
        // A new manager stays in Restoring until restore is called.
        assertEquals(SessionState.Restoring, restarted.state.value)
        restarted.restore()
        assertEquals(SessionState.Active(signedIn.sessionManager.identity!!, offline = false), restarted.state.value)
        // The server's refresh token changed, so restore refreshed the session instead of only
        // loading the stored tokens.
        assertNotEquals("restore refreshes the stored session", before, serverRefreshToken())

        // Bytes that do not form a stored session make restore log out with STORAGE_ERROR.
        sessionFile.writeBytes(ByteArray(64) { 7 })
        val corrupt = backend.App().sessionManager.also { it.restore() }
        assertEquals(SessionState.LoggedOut(LogoutReason.STORAGE_ERROR), corrupt.state.value)
    }

    @Test
    fun accessTokenIsRefreshedWhenExpiredAndOnceWhenRejected() = runBlocking {
        var now = Instant.now()
        // The clock lambda reads now on every call, so moving now ages the held token without
        // waiting.
        val app = backend.App { now }.signUp()
        val first = serverRefreshToken()
        usageOf(app)
        assertEquals("a fresh token is reused", first, serverRefreshToken())

        now = now.plusSeconds(850) // within the 60 s skew of the 900 s expiry
        // 850 s is past 840 s (the 900 s expiry less 60 s), so this call refreshes before it is
        // sent.
        usageOf(app)
        val second = serverRefreshToken()
        assertNotEquals(first, second)

        backend.server.expireAccessTokens() // the server rejects the token the app still holds as fresh
        usageOf(app)
        assertNotEquals(second, serverRefreshToken())
        // The rejected call refreshed once, was retried and succeeded, so the session stays
        // Active.
        assertTrue(app.sessionManager.state.value is SessionState.Active)

        // Tokens that die at once: the retry after the one refresh is rejected too, and that ends it.
        backend.server.accessExpiresInSeconds = 0
        backend.server.expireAccessTokens()
        // Both the call and its one retry are rejected, so the call fails UNAUTHENTICATED and the
        // session is logged out.
        assertEquals("UNAUTHENTICATED", failureOf { usageOf(app) }.error.code)
        assertEquals(SessionState.LoggedOut(LogoutReason.REMOTE_REVOKED), app.sessionManager.state.value)
    }

    @Test
    fun revokedOrReplayedRefreshEndsTheSession() = runBlocking {
        // This device is revoked elsewhere: the rejected call's refresh is refused.
        val revoked = backend.App().signUp()
        // Revoking the device takes the current access token as a Bearer header and the device id
        // from the identity.
        val token = "Bearer " + revoked.sessionManager.accessToken()
        revoked.apiClient.execute { revoked.apiClient.api.revokeDevice(token, revoked.sessionManager.identity!!.deviceId) }
        assertEquals("REFRESH_INVALID", failureOf { usageOf(revoked) }.error.code)
        assertEquals(SessionState.LoggedOut(LogoutReason.REMOTE_REVOKED), revoked.sessionManager.state.value)

        // A copy of the stored session restored after the original was refreshed presents a spent
        // refresh token: the server ends the session for both.
        backend.App().signUp("other@example.com")
        // copy is the session file after the second sign-up; restoring it as original then spends
        // the refresh token it holds.
        val copy = sessionFile.readBytes()
        val original = backend.App().also { it.sessionManager.restore() }
        // Writing back the old bytes makes the next restore present that spent token.
        sessionFile.writeBytes(copy)
        val replayed = backend.App().sessionManager.also { it.restore() }
        assertEquals(SessionState.LoggedOut(LogoutReason.REMOTE_REVOKED), replayed.state.value)
        // original's next refresh is refused as well, so both instances end logged out.
        assertEquals("REFRESH_INVALID", failureOf { usageOf(original) }.error.code)
        assertEquals(SessionState.LoggedOut(LogoutReason.REMOTE_REVOKED), original.sessionManager.state.value)
    }
}
