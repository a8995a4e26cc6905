/*
 * Serializable run-start payload naming the client message, attempt, character and branch, without
 * a run ID.
 */
package com.galvatia.product.android.chat.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails if any key is missing.
 */
@Serializable
data class RunStartedPayload(
    @SerialName("client_message_id")
    val clientMessageId: String,
    @SerialName("attempt_id")
    val attemptId: Int,
    val character: String,
    @SerialName("branch_id")
    val branchId: String
)
