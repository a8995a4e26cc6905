/*
 * Loads every chat branch for one character by passing the bound character id to the repository,
 * suspending until the list arrives.
 */
package com.galvatia.product.android.ui.chat

import com.galvatia.product.android.chat.repo.ChatBranch
import com.galvatia.product.android.chat.repo.ChatRepository

internal class ConversationScreenLoadBranches(
    private val repository: ChatRepository,
    private val characterId: String,
) {
    suspend operator fun invoke(): List<ChatBranch> = repository.branches(characterId)
}
