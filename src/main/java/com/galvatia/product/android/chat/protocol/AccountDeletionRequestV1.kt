/*
 * Pairs a challenge id with a code; the challenge_id JSON key maps onto challengeId.
 */
package com.galvatia.product.android.chat.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AccountDeletionRequestV1(
    @SerialName("challenge_id")
    val challengeId: String,
    val code: String,
)
