/*
 * Describes one chat message, with displayContent kept as a field apart from content, plus any
 * attached ChatImageRef images.
 */
package com.galvatia.product.android.chat.repo

import com.galvatia.product.android.chat.media.ChatImageRef

/**
 * Callers may omit images and localId, which default to an empty list and zero.
 */
data class ChatMessage(
    val messageId: String,
    val role: String,
    val content: String,
    val displayContent: String,
    val timestamp: String,
    val images: List<ChatImageRef> = emptyList(),
    // Local row id; 0 when none is given.
    val localId: Long = 0L,
)
