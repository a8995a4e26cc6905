/*
 * Holds one character's branch with its messages; hasMore stays false unless the creator sets it.
 */
package com.galvatia.product.android.chat.repo

data class ChatConversation(
    val characterId: String,
    val displayName: String,
    val branchId: String,
    val branchTitle: String,
    val messages: List<ChatMessage>,
    val hasMore: Boolean = false,
)
