/*
 * Serializable chat entry pairing a role string with its text content.
 */
package com.galvatia.product.android.chat.protocol

import kotlinx.serialization.Serializable

@Serializable
data class StateMessage(
    val role: String,
    val content: String,
)
