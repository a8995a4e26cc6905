/*
 * Makes the same call as RetryAction: invoking it passes the captured sending and offline flags,
 * coordinator and character id to retryConversation.
 */
package com.galvatia.product.android.ui.chat

import com.galvatia.product.android.chat.run.ChatRunCoordinator

internal class RetryPendingAction(
    private val sending: Boolean,
    private val offline: Boolean,
    private val coordinator: ChatRunCoordinator,
    private val characterId: String,
) : () -> Unit {
    override fun invoke() {
        retryConversation(sending, offline, coordinator, characterId)
    }
}
