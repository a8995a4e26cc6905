/*
 * Holds a serializable vision reply; the JSON key protocol_version fills protocolVersion, and the
 * other keys match the property names.
 */
package com.galvatia.product.android.chat.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VisionResponseV1(
    @SerialName("protocol_version") val protocolVersion: String,
    val block: String,
    val status: String,
)
