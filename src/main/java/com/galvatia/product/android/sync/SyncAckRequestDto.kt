/*
 * Serializes to a JSON object with one required Long key, seq.
 */
package com.galvatia.product.android.sync

import kotlinx.serialization.Serializable

@Serializable
data class SyncAckRequestDto(val seq: Long)
