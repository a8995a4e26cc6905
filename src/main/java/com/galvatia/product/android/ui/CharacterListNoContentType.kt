/*
 * Maps any item to null and ignores its input.
 */
package com.galvatia.product.android.ui

// Default content type for list items: none.
internal object CharacterListNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
