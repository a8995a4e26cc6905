/*
 * Serializable request pairing a base64-encoded image with its vision need; the caller may omit
 * protocol version and MIME type, which default.
 */
package com.galvatia.product.android.chat.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VisionRequestV1(
    @SerialName("protocol_version") val protocolVersion: String = "d7.v1",
    @SerialName("image_base64") val imageBase64: String,
    val mime: String = "image/jpeg",
    @SerialName("vision_need") val visionNeed: String,
)
