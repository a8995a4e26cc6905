/*
 * Keeps one signed-in session and reports it as a SessionState flow. The session is a persisted
 * refresh token with its identity, plus an access token held only in memory and renewed when
 * needed. restore loads the stored session at startup and acceptTokens installs a new login.
 * Afterwards callers get bearer tokens through accessToken or withAccessToken, both of which go
 * through ensureAccessLocked. Everything that refreshes or clears runs under one Mutex, so
 * concurrent callers share a single refresh instead of each spending the same refresh token. New
 * state is written to the store before the in-memory fields change, and every terminal failure
 * ends in clearLocalLocked.
 */
package com.galvatia.product.android.session

import com.galvatia.product.android.network.ApiClient
import com.galvatia.product.android.network.ApiCodes
import com.galvatia.product.android.network.ApiException
import com.galvatia.product.android.network.NetworkFailure
import com.galvatia.product.android.network.ProtocolFailure
import com.galvatia.product.android.network.RefreshRequest
import com.galvatia.product.android.network.TokenDto
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Every expiry comparison goes through clock, so tests can control time.
 */
class SessionManager(
    private val client: ApiClient,
    private val store: SessionStore,
    private val installationIdStore: InstallationIdProvider,
    private val clock: () -> Instant = { Instant.now() },
) {
    // kotlinx Mutex is not reentrant, so the Locked helpers assume it is already held and never
    // lock it again.
    private val mutex = Mutex()
    // The state stays Restoring until restore() settles on an outcome.
    private val _state = MutableStateFlow<SessionState>(SessionState.Restoring)
    val state: StateFlow<SessionState> = _state.asStateFlow()

    // These three fields are volatile so that unlocked readers such as identity see the latest
    // write.
    @Volatile
    private var current: StoredSession? = null
    @Volatile
    private var accessToken: String? = null
    @Volatile
    private var accessExpiresAt: Instant? = null

    val installationId: String get() = installationIdStore.getOrCreate()
    val identity: SessionIdentity? get() = current?.identity

    suspend fun restore() {
        // A corrupt store means logged out with STORAGE_ERROR. Any other store failure means
        // StorageUnavailable. A null read means plainly logged out.
        val stored = try {
            store.read()
        } catch (_: SessionCorruptException) {
            _state.value = SessionState.LoggedOut(LogoutReason.STORAGE_ERROR)
            return
        } catch (_: SessionStoreException) {
            _state.value = SessionState.StorageUnavailable("无法读取本机登录状态")
            return
        } ?: run {
            _state.value = SessionState.LoggedOut()
            return
        }
        // A refresh expiry equal to now already counts as expired, so the store is wiped without
        // any network call.
        if (!stored.refreshExpiresAt.isAfter(clock())) {
            mutex.withLock {
                current = stored
                clearLocalLocked(LogoutReason.SESSION_EXPIRED)
            }
            return
        }
        _state.value = SessionState.Restoring
        mutex.withLock {
            current = stored
            try {
                // force = true always contacts the server, because no access token is held in
                // memory yet at startup.
                ensureAccessLocked(force = true)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // Transport failures keep the local session and report offline; authentication
                // failures already cleared it inside ensureAccessLocked.
            }
        }
    }

    suspend fun acceptTokens(dto: TokenDto, email: String) = mutex.withLock {
        val normalizedEmail = email.trim()
        if (normalizedEmail.isEmpty()) throw ProtocolFailure("email is missing")
        // expected = null because a fresh login may carry any user, device and session ids.
        validateTokens(dto, expected = null)
        val identity = SessionIdentity(
            email = normalizedEmail,
            userId = dto.userId,
            deviceId = dto.deviceId,
            sessionId = dto.sessionId,
        )
        val next = StoredSession(
            refreshToken = dto.refreshToken,
            refreshExpiresAt = parseExpiry(dto.refreshExpiresAt),
            identity = identity,
        )
        // If persisting fails, persistOrFail throws and none of the fields below are assigned.
        persistOrFail(next, dto.accessToken)
        current = next
        accessToken = dto.accessToken
        // The expiry comes from the local clock at receipt. For example, accessExpiresIn 900
        // received at 12:00:00 gives 12:15:00, and the token is reused until 12:14:00.
        accessExpiresAt = clock().plusSeconds(dto.accessExpiresIn.toLong())
        _state.value = SessionState.Active(identity, offline = false)
    }

    suspend fun accessToken(): String = mutex.withLock { ensureAccessLocked(force = false) }

    // block receives the full header value "Bearer <token>". Only UNAUTHENTICATED triggers the
    // single retry; every other error propagates unchanged.
    suspend fun <T> withAccessToken(block: suspend (String) -> T): T {
        val token = accessToken()
        return try {
            block("Bearer $token")
        } catch (error: ApiException) {
            if (error.error.code != "UNAUTHENTICATED") throw error
            val recovered = recoverAfter401(token)
            try {
                block("Bearer $recovered")
            } catch (secondError: ApiException) {
                // A second rejection right after a refresh is treated as server-side revocation,
                // so the session is cleared before the error is rethrown.
                if (secondError.error.code == "UNAUTHENTICATED") {
                    clearAfterRemoteRevocation()
                }
                throw secondError
            }
        }
    }

    suspend fun recoverAfter401(rejectedToken: String): String = mutex.withLock {
        val cached = accessToken
        val expiry = accessExpiresAt
        // Another caller may have refreshed while this one waited for the lock. If the cache holds
        // a different token that is still fresh, it is reused instead of spending another refresh.
        val cacheAlreadyReplaced = cached != null &&
            cached != rejectedToken &&
            expiry != null &&
            clock().isBefore(expiry.minusSeconds(REFRESH_SKEW_SECONDS))
        if (cacheAlreadyReplaced) cached else ensureAccessLocked(force = true)
    }

    suspend fun logoutCurrent(): LogoutResult = mutex.withLock {
        // Failing to get a token does not stop the local logout; the server call is simply
        // skipped.
        val token = try {
            ensureAccessLocked(force = false)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            null
        }
        var serverConfirmed = false
        if (token != null) {
            try {
                client.execute { client.api.logout("Bearer $token") }
                serverConfirmed = true
            } catch (error: ApiException) {
                // UNAUTHENTICATED counts as confirmed, because the server no longer knows this
                // session.
                serverConfirmed = error.error.code == "UNAUTHENTICATED"
            } catch (_: NetworkFailure) {
                serverConfirmed = false
            } catch (_: ProtocolFailure) {
                serverConfirmed = false
            }
        }
        // The local clear always runs, whatever the server call did.
        val localCleared = clearLocalLocked(LogoutReason.USER)
        LogoutResult(localCleared, serverConfirmed)
    }

    suspend fun logoutAll(): LogoutResult = mutex.withLock {
        // Unlike logoutCurrent, a token failure or a non-UNAUTHENTICATED error propagates here,
        // and the local session is kept.
        val token = ensureAccessLocked(force = false)
        var allSessionsRevoked = false
        try {
            client.execute { client.api.logoutAll("Bearer $token") }
            allSessionsRevoked = true
        } catch (error: ApiException) {
            // An already-invalid session has no server action left to perform.
            if (error.error.code == "UNAUTHENTICATED") {
                allSessionsRevoked = true
            } else {
                throw error
            }
        }
        val localCleared = clearLocalLocked(LogoutReason.USER)
        LogoutResult(localCleared, allSessionsRevoked)
    }

    suspend fun clearAfterPasswordReset() {
        mutex.withLock {
            clearLocalLocked(LogoutReason.PASSWORD_RESET)
        }
    }

    suspend fun clearAfterAccountDeletion(): Boolean = mutex.withLock {
        // Returns false when the store could not be cleared.
        clearLocalLocked(LogoutReason.USER)
    }

    suspend fun clearAfterRemoteRevocation() {
        mutex.withLock {
            clearLocalLocked(LogoutReason.REMOTE_REVOKED)
        }
    }

    /** Must be called only while holding [mutex]. */
    private suspend fun ensureAccessLocked(force: Boolean): String {
        // With no session loaded, this throws without changing the state.
        val stored = current ?: throw SessionExpiredException()
        val now = clock()
        val cachedToken = accessToken
        val cachedExpiry = accessExpiresAt
        // With a 60-second skew, a token expiring at 12:10:00 is reused until 12:09:00; from
        // 12:09:00 on it is refreshed.
        if (!force && cachedToken != null && cachedExpiry != null &&
            now.isBefore(cachedExpiry.minusSeconds(REFRESH_SKEW_SECONDS))
        ) {
            return cachedToken
        }
        // An expired refresh token cannot be used, so the session is cleared locally first.
        if (!stored.refreshExpiresAt.isAfter(now)) {
            clearLocalLocked(LogoutReason.SESSION_EXPIRED)
            throw SessionExpiredException()
        }
        val tokens = try {
            client.execute { client.api.refresh(RefreshRequest(stored.refreshToken)) }
        } catch (error: ApiException) {
            // Terminal codes revoke the session. Other API errors and network failures only mark
            // it offline, keeping it so a later call can retry.
            if (error.error.code in ApiCodes.TERMINAL_SESSION_CODES) {
                clearLocalLocked(LogoutReason.REMOTE_REVOKED)
            } else {
                markOffline()
            }
            throw error
        } catch (error: NetworkFailure) {
            markOffline()
            throw error
        } catch (error: ProtocolFailure) {
            // A malformed refresh response ends the session.
            clearLocalLocked(LogoutReason.SESSION_EXPIRED)
            throw error
        }
        val next = try {
            // The refresh must return the same session, user and device ids; any mismatch clears
            // the session.
            validateTokens(tokens, stored.identity)
            StoredSession(
                refreshToken = tokens.refreshToken,
                refreshExpiresAt = parseExpiry(tokens.refreshExpiresAt),
                identity = stored.identity,
            )
        } catch (error: ProtocolFailure) {
            clearLocalLocked(LogoutReason.SESSION_EXPIRED)
            throw error
        }
        persistOrFail(next, tokens.accessToken)
        current = next
        accessToken = tokens.accessToken
        accessExpiresAt = clock().plusSeconds(tokens.accessExpiresIn.toLong())
        _state.value = SessionState.Active(next.identity, offline = false)
        return tokens.accessToken
    }

    private suspend fun persistOrFail(stored: StoredSession, freshAccessToken: String) {
        try {
            // NonCancellable keeps cancellation from interrupting the write partway through.
            withContext(NonCancellable) { store.write(stored) }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            // Best-effort revocation of the session whose tokens could not be stored.
            runCatching {
                withContext(NonCancellable) {
                    client.execute { client.api.logout("Bearer $freshAccessToken") }
                }
            }
            clearLocalLocked(LogoutReason.STORAGE_ERROR, storageUnavailable = true)
            throw SessionStoreFailure("secure storage write failed", cause)
        }
    }

    /** Must be called only while holding [mutex]. */
    private suspend fun clearLocalLocked(
        reason: LogoutReason,
        storageUnavailable: Boolean = false,
    ): Boolean {
        // Memory is cleared first, so no token stays usable in the process even if store.clear
        // fails.
        accessToken = null
        accessExpiresAt = null
        current = null
        val failure = try {
            withContext(NonCancellable) { store.clear() }
            null
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            error
        }
        // A clear failure takes precedence over storageUnavailable. Both return false; true means
        // the store was cleared and the state is LoggedOut.
        if (failure != null) {
            _state.value = SessionState.StorageUnavailable("无法清除本机登录状态")
            return false
        }
        if (storageUnavailable) {
            _state.value = SessionState.StorageUnavailable("无法安全保存登录状态")
            return false
        }
        _state.value = SessionState.LoggedOut(reason)
        return true
    }

    private fun markOffline() {
        // Does nothing when no session is loaded.
        val identity = current?.identity ?: return
        _state.value = SessionState.Active(identity, offline = true)
    }

    // Any parse failure becomes ProtocolFailure, so callers handle it like any other malformed
    // response.
    private fun parseExpiry(raw: String): Instant = try {
        parseServerInstant(raw)
    } catch (_: Exception) {
        throw ProtocolFailure("invalid refresh expiry")
    }

    private fun validateTokens(dto: TokenDto, expected: SessionIdentity?) {
        if (dto.tokenType != "Bearer") throw ProtocolFailure("unexpected token type")
        if (!TOKEN_PATTERN.matches(dto.accessToken)) throw ProtocolFailure("invalid access token")
        if (!TOKEN_PATTERN.matches(dto.refreshToken)) throw ProtocolFailure("invalid refresh token")
        // The range includes its ends. A value of 0 gives an expiry of now, so the very next
        // accessToken call refreshes.
        if (dto.accessExpiresIn !in 0..900) throw ProtocolFailure("invalid access expiry")
        val refreshExpiry = parseExpiry(dto.refreshExpiresAt)
        // The refresh expiry must be strictly after now.
        if (!refreshExpiry.isAfter(clock())) throw ProtocolFailure("session already expired")
        requireUuid(dto.sessionId)
        requireUuid(dto.userId)
        requireUuid(dto.deviceId)
        // Identity continuity is checked only when refreshing an existing session.
        expected?.let { identity ->
            if (!dto.sessionId.sameUuid(identity.sessionId)) throw ProtocolFailure("session id changed")
            if (!dto.userId.sameUuid(identity.userId)) throw ProtocolFailure("user id changed")
            if (!dto.deviceId.sameUuid(identity.deviceId)) throw ProtocolFailure("device id changed")
        }
    }

    private fun requireUuid(value: String) {
        val parsed = runCatching { UUID.fromString(value) }.getOrElse { throw ProtocolFailure("invalid uuid") }
        // Rejects inputs that parse but are not canonical: "1-2-3-4-5" parses, but toString pads
        // it, so it fails. Uppercase hex passes because the input is lowercased before comparing.
        if (parsed.toString() != value.lowercase()) throw ProtocolFailure("non-canonical uuid")
    }

    // Compares parsed values, so a case difference is not a change. Unparsable input counts as not
    // equal.
    private fun String.sameUuid(other: String): Boolean = runCatching {
        UUID.fromString(this) == UUID.fromString(other)
    }.getOrDefault(false)

    private companion object {
        const val REFRESH_SKEW_SECONDS = 60L
        private val TOKEN_PATTERN = Regex("^[A-Za-z0-9_-]{43}$")
    }
}
