/*
 * Serializable challenge payload; expires_in defaults to 600 when the JSON leaves it out.
 */
package com.galvatia.product.android.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChallengeDto(
    val status: String,
    @SerialName("challenge_id") val challengeId: String,
    @SerialName("expires_in") val expiresIn: Int = 600,
)
