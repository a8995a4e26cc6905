/*
 * Provides account operations: listing and revoking devices, reading today's usage, logging out,
 * and deleting the account. Each API call runs inside SessionManager.withAccessToken, which
 * supplies the token, and goes through ApiClient.execute. Deletion takes three calls in order:
 * requestAccountDeletion returns a challenge, deleteAccount sends its id with a code, and
 * clearDeletedAccountSession then drops the local session. Server responses are checked before
 * they become domain values.
 */
package com.galvatia.product.android.account

import com.galvatia.product.android.chat.protocol.AccountDeletionChallengeV1
import com.galvatia.product.android.chat.protocol.AccountDeletionRequestV1
import com.galvatia.product.android.network.ApiClient
import com.galvatia.product.android.network.ApiException
import com.galvatia.product.android.network.DeviceDto
import com.galvatia.product.android.network.ProtocolFailure
import com.galvatia.product.android.session.LogoutResult
import com.galvatia.product.android.session.SessionManager
import com.galvatia.product.android.session.parseServerInstant
import java.time.Instant

class AccountRepository(private val client: ApiClient, private val sessionManager: SessionManager) {
    suspend fun devices(): List<Device> = sessionManager.withAccessToken { token ->
        client.execute { client.api.devices(token) }.devices.map { it.toAccountDevice() }
    }

    suspend fun usage(): UsageToday = sessionManager.withAccessToken { token ->
        val dto = client.execute { client.api.usageToday(token) }
        // The version check runs before the counts are read, so a response with a different schema
        // never reaches UsageToday.
        if (dto.protocolVersion != "d7.v1") throw ProtocolFailure("unexpected usage protocol")
        // A single negative count fails the whole call, while resetInSeconds is passed through
        // with no range check.
        if (dto.limit < 0 || dto.used < 0 || dto.remaining < 0) {
            throw ProtocolFailure("invalid usage values")
        }
        UsageToday(dto.limit, dto.used, dto.remaining, dto.resetInSeconds)
    }

    suspend fun revoke(deviceId: String) {
        // The local session is cleared only after this remote call returns; if it throws, the
        // identity check below never runs.
        sessionManager.withAccessToken { token -> client.execute { client.api.revokeDevice(token, deviceId) } }
        // Revoking this device ends the local session as well.
        if (sessionManager.identity?.deviceId == deviceId) sessionManager.clearAfterRemoteRevocation()
    }

    suspend fun logoutCurrent(): LogoutResult = sessionManager.logoutCurrent()

    @Throws(ApiException::class)
    suspend fun logoutAll(): LogoutResult = sessionManager.logoutAll()

    suspend fun requestAccountDeletion(): AccountDeletionChallengeV1 = sessionManager.withAccessToken { token ->
        client.execute { client.api.requestAccountDeletion(token) }
    }

    suspend fun deleteAccount(challengeId: String, code: String) {
        sessionManager.withAccessToken { token ->
            val response = client.execute {
                client.api.deleteAccount(token, AccountDeletionRequestV1(challengeId, code))
            }
            // Any status other than "deleted" throws, so a normal return means the server
            // confirmed the deletion.
            if (response.status != "deleted") throw ProtocolFailure("account deletion was not confirmed")
        }
    }

    /**
     * deleteAccount leaves local session state in place; this separate call is what clears it.
     */
    suspend fun clearDeletedAccountSession(): Boolean =
        sessionManager.clearAfterAccountDeletion()

    private fun DeviceDto.toAccountDevice(): Device = Device(
        deviceId = deviceId,
        displayName = displayName,
        createdAt = createdAt.parseOptionalInstant(),
        lastSeenAt = lastSeenAt.parseOptionalInstant(),
        revokedAt = revokedAt.parseOptionalInstant(),
    )

    /**
     * A null or unparseable timestamp becomes null instead of failing the whole device list.
     */
    private fun String?.parseOptionalInstant(): Instant? =
        this?.let { runCatching { parseServerInstant(it) }.getOrNull() }
}
