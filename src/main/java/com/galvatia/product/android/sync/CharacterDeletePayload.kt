/*
 * Sync record of a character deletion, keyed as deleted_at.
 */
package com.galvatia.product.android.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding requires both.
 */
@Serializable
data class CharacterDeletePayload(
    @SerialName("deleted_at")
    val deletedAt: String,
    val revision: Long,
)
