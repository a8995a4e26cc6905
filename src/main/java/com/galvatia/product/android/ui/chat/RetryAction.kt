/*
 * Retries one character's conversation as a () -> Unit, passing the sending and offline flags
 * captured at construction to retryConversation.
 */
package com.galvatia.product.android.ui.chat

import com.galvatia.product.android.chat.run.ChatRunCoordinator

internal class RetryAction(
    private val sending: Boolean,
    private val offline: Boolean,
    private val coordinator: ChatRunCoordinator,
    private val characterId: String,
) : () -> Unit {
    override fun invoke() {
        retryConversation(sending, offline, coordinator, characterId)
    }
}
