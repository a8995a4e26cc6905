/*
 * Serializable response with the request's status and optional message_id fields, plus a
 * protocol_version that takes "d7.v1" when decoded JSON omits it.
 */
package com.galvatia.product.android.chat.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CompanionResultResponse(
    @SerialName("protocol_version")
    val protocolVersion: String = "d7.v1",
    val status: String,
    @SerialName("message_id")
    val messageId: String? = null,
)
