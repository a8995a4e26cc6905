/*
 * Serializable request holding a status and an optional message_id, which is null when the JSON
 * lacks it.
 */
package com.galvatia.product.android.chat.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CompanionResultRequest(
    val status: String,
    @SerialName("message_id")
    val messageId: String? = null,
)
