/*
 * Returns null for every input, whatever item is passed in.
 */
package com.galvatia.product.android.ui

// Default content type for list items: none.
internal object ConversationListNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
