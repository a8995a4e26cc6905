/*
 * Reply to a push: a list of accepted operations, plus latest_seq and acked_seq, which are mapped
 * from snake_case JSON keys to Long fields.
 */
package com.galvatia.product.android.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SyncPushResponseDto(
    val accepted: List<SyncAcceptedOpDto>,
    @SerialName("latest_seq") val latestSeq: Long,
    @SerialName("acked_seq") val ackedSeq: Long,
)
