/*
 * Holds three values decoded from JSON whose keys are snake_case.
 */
package com.galvatia.product.android.chat.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * There are no defaults, so decoding requires all three keys.
 */
@Serializable
data class PreviousPlan(
    @SerialName("needs_lore") val needsLore: Boolean,
    @SerialName("refined_query") val refinedQuery: String,
    @SerialName("route_reason") val routeReason: String,
)
