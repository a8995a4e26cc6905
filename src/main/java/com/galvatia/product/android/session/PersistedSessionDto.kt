package com.galvatia.product.android.session

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The persisted session blob: the refresh token, its expiry and the session identity.
 * [version] defaults to 1 and is only written when it differs from that default.
 */
@Serializable
data class PersistedSessionDto(
    val version: Int = 1,
    @SerialName("refresh_token") val refreshToken: String,
    @SerialName("refresh_expires_at") val refreshExpiresAt: String,
    val email: String,
    @SerialName("user_id") val userId: String,
    @SerialName("device_id") val deviceId: String,
    @SerialName("session_id") val sessionId: String,
)
