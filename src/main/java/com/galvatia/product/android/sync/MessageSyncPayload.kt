/*
 * Carries one message for sync as a kotlinx.serialization object, with SerialName mapping the
 * Kotlin properties to snake_case keys such as message_id.
 */
package com.galvatia.product.android.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * imageCount defaults to 0, so decoding input that lacks image_count still succeeds.
 */
@Serializable
data class MessageSyncPayload(
    @SerialName("message_id") val messageId: String,
    @SerialName("branch_id") val branchId: String,
    @SerialName("turn_id") val turnId: String,
    val role: String,
    val content: String,
    @SerialName("display_content") val displayContent: String,
    val timestamp: String,
    val origin: String,
    val channel: String,
    @SerialName("image_count") val imageCount: Int = 0,
)
