/*
 * Decoded embeddings reply: a list of double vectors with model, dimension and optional usage.
 */
package com.galvatia.product.android.chat.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only protocol_version must be present when decoding; the other fields fall back to their
 * defaults.
 */
@Serializable
data class EmbeddingsResponseV1(
    @SerialName("protocol_version") val protocolVersion: String,
    val model: String = "",
    val dimension: Int = 0,
    val embeddings: List<List<Double>> = emptyList(),
    val usage: UsageV1? = null
)
