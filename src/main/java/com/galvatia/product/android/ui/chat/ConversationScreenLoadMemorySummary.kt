/*
 * Fetches the memory summary for the character bound at construction, suspending until the
 * repository returns it.
 */
package com.galvatia.product.android.ui.chat

import com.galvatia.product.android.chat.repo.ChatMemorySummary
import com.galvatia.product.android.chat.repo.ChatRepository

internal class ConversationScreenLoadMemorySummary(
    private val repository: ChatRepository,
    private val characterId: String,
) {
    suspend operator fun invoke(): ChatMemorySummary = repository.memorySummary(characterId)
}
