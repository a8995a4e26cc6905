/*
 * When invoked as a () -> Unit, asks the run coordinator to regenerate one message in a
 * character's conversation, naming that message by its messageId.
 */
package com.galvatia.product.android.ui.chat

import com.galvatia.product.android.chat.repo.ChatMessage
import com.galvatia.product.android.chat.run.ChatRunCoordinator

internal class RegenerateAction(
    private val coordinator: ChatRunCoordinator,
    private val characterId: String,
    private val message: ChatMessage,
) : () -> Unit {
    override fun invoke() {
        coordinator.regenerate(characterId, message.messageId)
    }
}
