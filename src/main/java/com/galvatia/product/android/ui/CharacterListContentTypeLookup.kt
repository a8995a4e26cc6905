/*
 * Turns a per-character content-type function into an index lookup, and an index outside the
 * captured list throws.
 */
package com.galvatia.product.android.ui

import com.galvatia.product.android.chat.repo.ChatCharacter

internal class CharacterListContentTypeLookup(
    private val contentType: (ChatCharacter) -> Any?,
    private val items: List<ChatCharacter>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
