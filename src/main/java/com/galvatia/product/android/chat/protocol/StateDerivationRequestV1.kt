/*
 * Request body of a state derivation: the finished turn of one branch, its recent history and
 * memories, and the branch state (relationship, emotion, user profile) at baseRevision, from which
 * the server derives the next StateDeltaV1.
 */
package com.galvatia.product.android.chat.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class StateDerivationRequestV1(
    @SerialName("protocol_version") val protocolVersion: String = "d7.v1",
    @SerialName("state_job_id") val stateJobId: String,
    @SerialName("client_message_id") val clientMessageId: String,
    @SerialName("assistant_message_id") val assistantMessageId: String,
    val character: String,
    @SerialName("branch_id") val branchId: String,
    @SerialName("user_message") val userMessage: String,
    @SerialName("assistant_message") val assistantMessage: String,
    @SerialName("recent_messages") val recentMessages: List<StateMessage>? = null,
    @SerialName("relevant_memories") val relevantMemories: List<RelevantMemory>? = null,
    val relationship: JsonObject,
    val emotion: JsonObject,
    @SerialName("user_profile") val userProfile: JsonObject,
    @SerialName("base_revision") val baseRevision: Long,
)
