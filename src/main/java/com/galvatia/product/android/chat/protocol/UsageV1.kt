/*
 * Holds token counts and latency for one request, read from snake_case JSON keys.
 */
package com.galvatia.product.android.chat.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Provider and model may be absent and then become null; the four counts must be present.
 */
@Serializable
data class UsageV1(
    val provider: String? = null,
    val model: String? = null,
    @SerialName("input_tokens") val inputTokens: Long,
    @SerialName("output_tokens") val outputTokens: Long,
    @SerialName("total_tokens") val totalTokens: Long,
    @SerialName("latency_ms") val latencyMs: Long,
)
