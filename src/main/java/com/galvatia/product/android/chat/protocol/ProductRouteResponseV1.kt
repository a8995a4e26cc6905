/*
 * Holds a routing reply decoded by kotlinx.serialization, where each snake_case JSON key maps to a
 * property. The first four fields are required, and the rest take their defaults when the key is
 * missing.
 */
package com.galvatia.product.android.chat.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProductRouteResponseV1(
    @SerialName("protocol_version") val protocolVersion: String,
    @SerialName("needs_lore") val needsLore: Boolean,
    @SerialName("is_followup") val isFollowup: Boolean,
    @SerialName("refined_query") val refinedQuery: String,
    @SerialName("retrieval_brief") val retrievalBrief: RetrievalBrief = RetrievalBrief(),
    @SerialName("route_reason") val routeReason: String = "",
    @SerialName("route_failed") val routeFailed: Boolean = false,
    val usage: UsageV1? = null,
)
