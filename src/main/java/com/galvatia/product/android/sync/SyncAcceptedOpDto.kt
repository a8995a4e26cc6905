/*
 * Decodes a client_op_id key and its Long seq value into one record.
 */
package com.galvatia.product.android.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SyncAcceptedOpDto(
    @SerialName("client_op_id")
    val clientOpId: String,
    val seq: Long,
)
