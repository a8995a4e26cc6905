/*
 * Serializable report of one character event and when it occurred.
 */
package com.galvatia.product.android.chat.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys branch_id and occurred_at are snake_case; branch_id may be omitted, decoding as null.
 */
@Serializable
data class CompanionActivityRequest(
    val character: String,
    @SerialName("branch_id") val branchId: String? = null,
    val event: String,
    @SerialName("occurred_at") val occurredAt: String,
)
