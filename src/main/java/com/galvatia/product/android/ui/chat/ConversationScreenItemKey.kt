/*
 * Turns a key function of index and item into an index-only key lookup over a fixed list.
 */
package com.galvatia.product.android.ui.chat

class ConversationScreenItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(index, items[index])
}
