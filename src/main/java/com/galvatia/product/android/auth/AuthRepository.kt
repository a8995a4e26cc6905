/*
 * Wraps the auth endpoints of ApiClient in suspend calls that check each server reply before
 * returning, turning unexpected statuses, malformed challenge ids and out-of-range expiries into
 * ProtocolFailure. Registration or resend yields a Challenge that verifyEmail completes. Login
 * either hands tokens to SessionManager or returns a new-device challenge that verifyDevice
 * completes. A password reset request yields a Challenge that completePasswordReset finishes by
 * clearing session state. Emails are trimmed in request bodies, and requests carry the
 * SessionManager installation id wherever the request type takes one.
 */
package com.galvatia.product.android.auth

import com.galvatia.product.android.network.ApiClient
import com.galvatia.product.android.network.ChallengeDto
import com.galvatia.product.android.network.EmailRequest
import com.galvatia.product.android.network.LoginEnvelopeDto
import com.galvatia.product.android.network.LoginRequest
import com.galvatia.product.android.network.PasswordResetCompleteRequest
import com.galvatia.product.android.network.ProtocolFailure
import com.galvatia.product.android.network.RegisterRequest
import com.galvatia.product.android.network.VerifyCodeRequest
import com.galvatia.product.android.platform.DeviceNameProvider
import com.galvatia.product.android.session.SessionManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withTimeoutOrNull
import java.util.Locale
import java.util.UUID

class AuthRepository(
    private val client: ApiClient,
    private val sessionManager: SessionManager,
) {
    // Registration is treated as enabled when the switch cannot be read in time or fails.
    suspend fun registrationEnabled(): Boolean =
        try {
            // A timeout makes withTimeoutOrNull return null, which the elvis below turns into
            // true; the limit is the 3_000 ms companion constant.
            withTimeoutOrNull(REGISTRATION_SWITCH_TIMEOUT_MS) {
                client.execute { client.api.registrationStatus() }.registrationEnabled
            } ?: true
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            true
        }

    suspend fun register(email: String, password: String): Challenge =
        toChallenge(
            response = client.execute {
                // The reply must carry status "verification_sent", a canonical UUID challenge id
                // and an expiry within 1..600, or ProtocolFailure is thrown.
                client.api.register(RegisterRequest(email.trim(), password, sessionManager.installationId))
            },
            expectedStatus = "verification_sent",
        )

    suspend fun resendEmailVerification(email: String): Challenge =
        toChallenge(
            response = client.execute {
                client.api.resendEmailVerification(
                    EmailRequest(
                        email = email.trim(),
                        installationId = sessionManager.installationId,
                    ),
                )
            },
            expectedStatus = "verification_sent",
        )

    /**
     * Only the exact status "verified" counts as success; any other reply throws, so callers never
     * treat an unexpected answer as a verified email.
     */
    suspend fun verifyEmail(challengeId: String, code: String) {
        val status = client.execute {
            client.api.verifyEmail(VerifyCodeRequest(challengeId, code))
        }.status
        if (status != "verified") {
            throw ProtocolFailure("unexpected email verification status")
        }
    }

    suspend fun login(email: String, password: String): LoginOutcome {
        val response = client.execute {
            client.api.login(
                LoginRequest(
                    email = email.trim(),
                    password = password,
                    installationId = sessionManager.installationId,
                    deviceName = DeviceNameProvider.name(),
                ),
            )
        }
        // A challenge status is handled before any token parsing, and it goes through the envelope
        // variant of toChallenge.
        if (response.status == "verification_required") {
            val challenge = toChallenge(response, "verification_required")
            return LoginOutcome.NewDeviceChallenge(challenge.challengeId, challenge.expiresIn)
        }
        // Any other non-null status is neither a known challenge nor a plain token reply, so it is
        // rejected.
        if (response.status != null) {
            throw ProtocolFailure("login response mixes challenge and tokens")
        }
        // A reply with no status must yield tokens; otherwise the call throws before the session
        // is touched.
        val tokens = response.toTokenOrNull()
            ?: throw ProtocolFailure("login response has no tokens")
        sessionManager.acceptTokens(tokens, email)
        // The returned email is trimmed, while acceptTokens above receives it as typed.
        return LoginOutcome.Authenticated(email.trim())
    }

    /**
     * Completes a NewDeviceChallenge from login: its id and the code are sent, and the reply is
     * handed to SessionManager as tokens without a status check.
     */
    suspend fun verifyDevice(challengeId: String, code: String, email: String) {
        val tokens = client.execute {
            client.api.verifyDevice(VerifyCodeRequest(challengeId, code))
        }
        sessionManager.acceptTokens(tokens, email)
    }

    suspend fun requestPasswordReset(email: String): Challenge =
        toChallenge(
            response = client.execute {
                client.api.requestPasswordReset(
                    EmailRequest(email.trim(), sessionManager.installationId),
                )
            },
            expectedStatus = "recovery_sent",
        )

    suspend fun completePasswordReset(challengeId: String, code: String, newPassword: String) {
        val status = client.execute {
            client.api.completePasswordReset(PasswordResetCompleteRequest(challengeId, code, newPassword))
        }.status
        if (status != "password_reset") {
            throw ProtocolFailure("unexpected password reset status")
        }
        // Session state is cleared only after the server confirms "password_reset"; any failure
        // before this line leaves it unchanged.
        sessionManager.clearAfterPasswordReset()
    }

    /**
     * Here the challenge id may be null, which is rejected, and a missing expiry defaults to 600,
     * the highest value requireExpiry allows. For example, status "verification_required" with a
     * valid id and no expiresIn gives Challenge(id, 600).
     */
    private fun toChallenge(response: LoginEnvelopeDto, expectedStatus: String): Challenge {
        val challengeId = response.challengeId
        if (response.status != expectedStatus || challengeId == null) {
            throw ProtocolFailure("unexpected login challenge")
        }
        return Challenge(challengeId.requireUuid(), (response.expiresIn ?: 600).requireExpiry())
    }

    private fun toChallenge(response: ChallengeDto, expectedStatus: String): Challenge {
        if (response.status != expectedStatus) {
            throw ProtocolFailure("unexpected challenge status")
        }
        return Challenge(response.challengeId.requireUuid(), response.expiresIn.requireExpiry())
    }

    /**
     * UUID.fromString also accepts short groups such as "1-2-3-4-5", whose canonical text
     * "00000001-0002-0003-0004-000000000005" differs, so comparing against the lowercased input
     * rejects them. Uppercase ids pass, and the input is returned unchanged.
     */
    private fun String.requireUuid(): String {
        val parsed = runCatching { UUID.fromString(this) }.getOrNull()
            ?: throw ProtocolFailure("challenge id is not a uuid")
        if (parsed.toString() != lowercase(Locale.ROOT)) {
            throw ProtocolFailure("challenge id is not canonical")
        }
        return this
    }

    /**
     * The bounds are inclusive, so 0, negative values and 601 all throw.
     */
    private fun Int.requireExpiry(): Int {
        if (this !in 1..600) {
            throw ProtocolFailure("unexpected challenge expiry")
        }
        return this
    }

    private companion object {
        const val REGISTRATION_SWITCH_TIMEOUT_MS = 3_000L
    }
}
