/*
 * Describes one numbered chat branch of a character, with its active flag and message count.
 */
package com.galvatia.product.android.chat.repo

data class ChatBranch(
    val id: String,
    val characterId: String,
    val number: Int,
    val title: String,
    val active: Boolean,
    val messageCount: Int,
)
