/*
 * Serializable record of one memory change: required kind and content, plus optional metadata.
 */
package com.galvatia.product.android.chat.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Omitted optional fields decode as null; sourceCount reads the source_count key.
 */
@Serializable
data class MemoryChange(
    val kind: String,
    val content: String,
    val emotion: String? = null,
    val importance: Int? = null,
    val tags: List<String>? = null,
    val timestamp: String? = null,
    val category: String? = null,
    val confidence: Double? = null,
    @SerialName("source_count") val sourceCount: Int? = null
)
