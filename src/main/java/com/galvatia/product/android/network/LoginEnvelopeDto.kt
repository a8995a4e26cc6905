/*
 * The login reply: either a new-device challenge (status, challenge id, expiry) or, with no
 * status, the token fields. toTokenOrNull gives the tokens only when every token field is there.
 */
package com.galvatia.product.android.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LoginEnvelopeDto(
    val status: String? = null,
    @SerialName("challenge_id") val challengeId: String? = null,
    @SerialName("expires_in") val expiresIn: Int? = null,
    @SerialName("token_type") val tokenType: String? = null,
    @SerialName("access_token") val accessToken: String? = null,
    @SerialName("access_expires_in") val accessExpiresIn: Int? = null,
    @SerialName("refresh_token") val refreshToken: String? = null,
    @SerialName("refresh_expires_at") val refreshExpiresAt: String? = null,
    @SerialName("session_id") val sessionId: String? = null,
    @SerialName("user_id") val userId: String? = null,
    @SerialName("device_id") val deviceId: String? = null,
) {
    fun toTokenOrNull(): TokenDto? {
        return TokenDto(
            tokenType = tokenType ?: return null,
            accessToken = accessToken ?: return null,
            accessExpiresIn = accessExpiresIn ?: return null,
            refreshToken = refreshToken ?: return null,
            refreshExpiresAt = refreshExpiresAt ?: return null,
            sessionId = sessionId ?: return null,
            userId = userId ?: return null,
            deviceId = deviceId ?: return null,
        )
    }
}
