/*
 * Exception carrying only a message, for failures while building character drafts.
 */
package com.galvatia.product.android.chat.character

internal class CharacterDraftException(message: String) : Exception(message)
