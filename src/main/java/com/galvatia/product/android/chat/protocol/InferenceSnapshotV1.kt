/*
 * Holds, as one serializable value, the input for a chat inference run: run identifiers, the user
 * message on a branch, optional context such as recent messages, memories and images, and the base
 * revision.
 */
package com.galvatia.product.android.chat.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Decoding needs identifiers, character, branch_id, user_message and base_revision; other keys may
 * be absent and take their defaults. Under default Json settings, encoding omits fields equal to
 * their defaults, including protocol_version.
 */
@Serializable
data class InferenceSnapshotV1(
    @SerialName("protocol_version") val protocolVersion: String = "d7.v1",
    val identifiers: RunIdentifiers,
    val character: String,
    @SerialName("character_context") val characterContext: String? = null,
    @SerialName("image_descriptions") val imageDescriptions: List<String>? = null,
    @SerialName("product_prompt_context") val productPromptContext: ProductPromptContextV1? = null,
    @SerialName("branch_id") val branchId: String,
    @SerialName("user_message") val userMessage: String,
    val stimulus: Stimulus? = null,
    @SerialName("attached_image_count") val attachedImageCount: Int? = null,
    @SerialName("recent_messages") val recentMessages: List<SnapshotMessage>? = null,
    @SerialName("relevant_memories") val relevantMemories: List<RelevantMemory>? = null,
    val relationship: JsonObject? = null,
    val emotion: JsonObject? = null,
    @SerialName("user_profile") val userProfile: JsonObject? = null,
    @SerialName("base_revision") val baseRevision: Long,
)
