package com.galvatia.product.android.chat.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Response body for a product knowledge resolution request.
 */
@Serializable
data class ProductKnowledgeResolutionResponseV1(
    @SerialName("protocol_version") val protocolVersion: String,
    val answer: String = "",
    val usage: UsageV1? = null,
)
