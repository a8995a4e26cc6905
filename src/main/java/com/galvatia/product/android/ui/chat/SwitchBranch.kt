/*
 * Makes the given branch current for a character; only the branch's id reaches the repository.
 */
package com.galvatia.product.android.ui.chat

import com.galvatia.product.android.chat.repo.ChatBranch
import com.galvatia.product.android.chat.repo.ChatRepository

internal suspend fun switchBranch(
    repository: ChatRepository,
    characterId: String,
    target: ChatBranch,
) {
    repository.switchBranch(characterId, target.id)
}
