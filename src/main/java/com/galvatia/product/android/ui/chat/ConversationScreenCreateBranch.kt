/*
 * Creates a chat branch under the bound character with the bound name and returns the branch the
 * repository produces; each instance always uses that same name.
 */
package com.galvatia.product.android.ui.chat

import com.galvatia.product.android.chat.repo.ChatBranch
import com.galvatia.product.android.chat.repo.ChatRepository

internal class ConversationScreenCreateBranch(
    private val repository: ChatRepository,
    private val characterId: String,
    private val name: String,
) {
    suspend operator fun invoke(): ChatBranch = repository.createBranch(characterId, name)
}
