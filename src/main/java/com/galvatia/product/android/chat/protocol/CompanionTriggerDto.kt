/*
 * Models a companion trigger carried as JSON through kotlinx.serialization.
 */
package com.galvatia.product.android.chat.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only branch_id may be absent from the JSON; expires_at stays an unparsed string.
 */
@Serializable
data class CompanionTriggerDto(
    @SerialName("trigger_id") val triggerId: String,
    val character: String,
    @SerialName("branch_id") val branchId: String? = null,
    @SerialName("expires_at") val expiresAt: String,
)
