/*
 * Pairs a character id with the name shown for it.
 */
package com.galvatia.product.android.chat.repo

data class ChatCharacter(
    val id: String,
    val displayName: String,
)
