/*
 * Models a run-cancellation acknowledgement that is serialized with kotlinx.serialization.
 */
package com.galvatia.product.android.chat.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails unless both run_id and status are present.
 */
@Serializable
data class RunCancelAcceptedV1(
    @SerialName("run_id") val runId: String,
    val status: String
)
