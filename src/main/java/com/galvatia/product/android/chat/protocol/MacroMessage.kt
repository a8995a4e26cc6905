/*
 * One history message as the prompt macros see it.
 */
package com.galvatia.product.android.chat.protocol

import kotlinx.serialization.Serializable

@Serializable
data class MacroMessage(
    val role: String,
    val content: String,
)
