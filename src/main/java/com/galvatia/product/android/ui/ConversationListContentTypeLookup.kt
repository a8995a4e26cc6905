/*
 * Converts a per-conversation content-type function into an index lookup, and indices must fall
 * within the captured list.
 */
package com.galvatia.product.android.ui

import com.galvatia.product.android.chat.repo.RecentConversation

internal class ConversationListContentTypeLookup(
    private val contentType: (RecentConversation) -> Any?,
    private val items: List<RecentConversation>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
