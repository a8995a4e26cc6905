/*
 * Holds one stored memory entry, with its text, emotion, importance and timestamp kept as plain
 * values.
 */
package com.galvatia.product.android.chat.repo

data class ChatEpisodicMemory(
    val id: Long,
    val content: String,
    val emotion: String,
    val importance: Int,
    val timestamp: String,
)
