/*
 * Reply to a sync acknowledgement: the acknowledged and the latest sequence numbers.
 */
package com.galvatia.product.android.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SyncAckResponseDto(
    @SerialName("acked_seq") val ackedSeq: Long,
    @SerialName("latest_seq") val latestSeq: Long,
)
