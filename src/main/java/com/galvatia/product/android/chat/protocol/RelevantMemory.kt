/*
 * Carries a memory's content and type, with optional metadata.
 */
package com.galvatia.product.android.chat.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only content and memory_type must be present; absent optional keys decode to null.
 */
@Serializable
data class RelevantMemory(
    val content: String,
    @SerialName("memory_type") val memoryType: String,
    val timestamp: String? = null,
    val importance: Int? = null,
    val tags: List<String>? = null,
)
