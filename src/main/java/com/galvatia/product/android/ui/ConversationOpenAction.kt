/*
 * A click action that passes the row's character id, not a conversation id, to the open callback.
 */
package com.galvatia.product.android.ui

import com.galvatia.product.android.chat.repo.RecentConversation

internal class ConversationOpenAction(
    private val onOpen: (String) -> Unit,
    private val row: RecentConversation,
) : () -> Unit {
    override fun invoke() {
        onOpen(row.characterId)
    }
}
