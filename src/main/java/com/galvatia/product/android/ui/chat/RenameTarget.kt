/*
 * Renames a chat branch by passing the character and the branch's id to the repository.
 */
package com.galvatia.product.android.ui.chat

import com.galvatia.product.android.chat.repo.ChatBranch
import com.galvatia.product.android.chat.repo.ChatRepository

internal suspend fun renameTarget(
    repository: ChatRepository,
    characterId: String,
    target: ChatBranch,
    name: String,
) {
    repository.renameBranch(characterId, target.id, name)
}
