/*
 * Serializable identifiers linking a run to its client message and attempt number, under
 * snake_case keys.
 */
package com.galvatia.product.android.chat.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RunIdentifiers(
    @SerialName("client_message_id")
    val clientMessageId: String,
    @SerialName("attempt_id")
    val attemptId: Int,
    @SerialName("run_id")
    val runId: String
)
