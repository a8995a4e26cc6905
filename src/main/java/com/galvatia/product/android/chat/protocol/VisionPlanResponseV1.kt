/*
 * Serializable reply holding a protocol version, a vision need and a plan-failed flag, mapped from
 * snake_case JSON keys.
 */
package com.galvatia.product.android.chat.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VisionPlanResponseV1(
    @SerialName("protocol_version") val protocolVersion: String,
    @SerialName("vision_need") val visionNeed: String,
    @SerialName("plan_failed") val planFailed: Boolean,
)
