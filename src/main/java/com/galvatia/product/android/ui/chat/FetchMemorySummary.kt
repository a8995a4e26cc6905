/*
 * Fetches one character's memory summary from the repository as a suspending call and returns the
 * result unchanged.
 */
package com.galvatia.product.android.ui.chat

import com.galvatia.product.android.chat.repo.ChatMemorySummary
import com.galvatia.product.android.chat.repo.ChatRepository

internal class FetchMemorySummary(
    private val repository: ChatRepository,
    private val characterId: String
) {
    suspend operator fun invoke(): ChatMemorySummary = repository.memorySummary(characterId)
}
