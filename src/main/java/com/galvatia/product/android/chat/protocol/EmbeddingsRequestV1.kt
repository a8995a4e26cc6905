/*
 * Wraps input texts in a versioned JSON request body.
 */
package com.galvatia.product.android.chat.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The default protocolVersion is written to JSON only when the Json encoder has encodeDefaults
 * enabled.
 */
@Serializable
data class EmbeddingsRequestV1(
    @SerialName("protocol_version") val protocolVersion: String = "d7.v1",
    val inputs: List<String>,
)
