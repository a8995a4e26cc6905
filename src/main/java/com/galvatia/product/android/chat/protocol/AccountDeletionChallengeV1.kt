/*
 * Describes a serializable deletion challenge whose challenge_id and expires_in JSON keys map onto
 * camelCase properties.
 */
package com.galvatia.product.android.chat.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AccountDeletionChallengeV1(
    val status: String,
    @SerialName("challenge_id")
    val challengeId: String,
    @SerialName("expires_in")
    val expiresIn: Int,
)
