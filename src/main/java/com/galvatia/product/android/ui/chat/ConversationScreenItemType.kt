/*
 * Supplies content types by index over a fixed item list, always answering null.
 */
package com.galvatia.product.android.ui.chat

class ConversationScreenItemType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    // Every item uses the default (null) content type.
    override fun invoke(index: Int): Any? {
        // The item is read and discarded, so an index outside the list still throws.
        items[index]
        return null
    }
}
