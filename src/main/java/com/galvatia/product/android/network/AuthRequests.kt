/*
 * Request and reply bodies of the sign-up, verification, refresh and password reset calls.
 */
package com.galvatia.product.android.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RefreshRequest(@SerialName("refresh_token") val refreshToken: String)

@Serializable
data class RegisterRequest(
    val email: String,
    val password: String,
    @SerialName("installation_id") val installationId: String,
)

@Serializable
data class VerifyCodeRequest(
    @SerialName("challenge_id") val challengeId: String,
    val code: String,
)

@Serializable
data class PasswordResetCompleteRequest(
    @SerialName("challenge_id") val challengeId: String,
    val code: String,
    @SerialName("new_password") val newPassword: String,
)

@Serializable
data class VerificationResponseDto(val status: String)
