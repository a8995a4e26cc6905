/*
 * Converts a per-conversation key function into a lookup by index into the captured conversation
 * list.
 */
package com.galvatia.product.android.ui

import com.galvatia.product.android.chat.repo.RecentConversation

internal class ConversationListKeyLookup(
    private val key: (RecentConversation) -> Any,
    private val items: List<RecentConversation>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
