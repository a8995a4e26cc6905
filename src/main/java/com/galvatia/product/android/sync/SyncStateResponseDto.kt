package com.galvatia.product.android.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Sync state response; fields use snake_case wire names.
 */
@Serializable
data class SyncStateResponseDto(
    @SerialName("protocol_version") val protocolVersion: String,
    @SerialName("acked_seq") val ackedSeq: Long,
    @SerialName("latest_seq") val latestSeq: Long,
    @SerialName("active_devices") val activeDevices: Int,
)
