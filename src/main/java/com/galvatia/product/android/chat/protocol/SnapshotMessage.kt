/*
 * Serializable role and content pair; decoding needs both keys present.
 */
package com.galvatia.product.android.chat.protocol

import kotlinx.serialization.Serializable

@Serializable
data class SnapshotMessage(
    val role: String,
    val content: String,
)
