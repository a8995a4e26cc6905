/*
 * Holds one recent-conversation entry: the character, its display name, the latest message and
 * that message's timestamp string.
 */
package com.galvatia.product.android.chat.repo

data class RecentConversation(
    val characterId: String,
    val displayName: String,
    val lastMessage: String,
    val timestamp: String,
)
