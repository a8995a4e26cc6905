/*
 * Models a run-acceptance response that is serialized with kotlinx.serialization.
 */
package com.galvatia.product.android.chat.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, a missing status key becomes "accepted".
 */
@Serializable
data class RunAcceptedV1(
    val status: String = "accepted",
    @SerialName("run_id") val runId: String,
    @SerialName("stream_url") val streamUrl: String
)
