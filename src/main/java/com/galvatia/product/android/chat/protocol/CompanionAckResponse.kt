/*
 * Serializable acknowledgement carrying a status; a decoded message missing protocol_version gets
 * the default.
 */
package com.galvatia.product.android.chat.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CompanionAckResponse(
    @SerialName("protocol_version") val protocolVersion: String = "d7.v1",
    val status: String,
)
