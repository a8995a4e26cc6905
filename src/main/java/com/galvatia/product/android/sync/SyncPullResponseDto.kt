/*
 * Decodes one page of a sync pull: the remote ops, sequence cursors, and whether more pages
 * remain.
 */
package com.galvatia.product.android.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON keys use snake_case, mapped through SerialName.
 */
@Serializable
data class SyncPullResponseDto(
    val ops: List<SyncRemoteOpDto>,
    @SerialName("latest_seq") val latestSeq: Long,
    @SerialName("acked_seq") val ackedSeq: Long,
    @SerialName("has_more") val hasMore: Boolean,
)
