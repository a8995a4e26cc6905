/*
 * Serializable payload with one text field, read under the JSON key "text".
 */
package com.galvatia.product.android.chat.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AssistantDeltaPayload(
    val text: String,
)
