/*
 * Serializable payload mapping snake_case JSON keys to a message id, a client message id and an
 * integer attempt id.
 */
package com.galvatia.product.android.chat.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AssistantCompletedPayload(
    @SerialName("message_id") val messageId: String,
    @SerialName("client_message_id") val clientMessageId: String,
    @SerialName("attempt_id") val attemptId: Int,
)
