/*
 * Fetches messages older than a given point for a character, along with a flag, straight from the
 * repository.
 */
package com.galvatia.product.android.ui.chat

import com.galvatia.product.android.chat.repo.ChatMessage
import com.galvatia.product.android.chat.repo.ChatRepository

internal suspend fun loadOlderMessages(
    repository: ChatRepository,
    characterId: String,
    before: Long,
): Pair<List<ChatMessage>, Boolean> = repository.olderMessages(characterId, before)
