/*
 * Stored memory record; id defaults to 0, and emotion and timestamp may be null.
 */
package com.galvatia.product.android.chat.prompt

data class StoredEpisodicMemory(
    val id: Long = 0,
    val content: String,
    val emotion: String?,
    val importance: Int,
    val tags: List<String>,
    val timestamp: String?
)
