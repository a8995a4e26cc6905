/*
 * Serializable memory entry: content is required, while timestamp and emotion may be absent.
 */
package com.galvatia.product.android.chat.protocol

import kotlinx.serialization.Serializable

@Serializable
data class EpisodicMemory(
    val content: String,
    val timestamp: String? = null,
    val emotion: String? = null
)
