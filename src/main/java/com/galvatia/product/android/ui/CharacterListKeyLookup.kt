/*
 * Turns a per-character key function into a lookup by index into the captured list.
 */
package com.galvatia.product.android.ui

import com.galvatia.product.android.chat.repo.ChatCharacter

internal class CharacterListKeyLookup(
    private val key: (ChatCharacter) -> Any,
    private val items: List<ChatCharacter>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
