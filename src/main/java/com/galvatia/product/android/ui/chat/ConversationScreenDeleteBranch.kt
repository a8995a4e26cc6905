/*
 * Deletes one branch of the bound character and returns the string the repository gives back.
 */
package com.galvatia.product.android.ui.chat

import com.galvatia.product.android.chat.repo.ChatBranch
import com.galvatia.product.android.chat.repo.ChatRepository

internal class ConversationScreenDeleteBranch(
    private val repository: ChatRepository,
    private val characterId: String,
    private val target: ChatBranch,
) {
    /**
     * Only the target's id reaches the repository; its other fields play no part.
     */
    suspend operator fun invoke(): String? = repository.deleteBranch(characterId, target.id)
}
