/*
 * Carries the context a chat prompt is built from as one serializable value, with a protocol
 * version tag so each payload states which prompt format it follows.
 */
package com.galvatia.product.android.chat.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be missing from the JSON and then take the shown values, while
 * character, macroContext, coreMemoryBlock, relationshipBlock, characterSettings, userTurnContext
 * and systemPromptTokenLimit are required, so decoding fails without them. SerialName maps each
 * camelCase property to its snake_case key.
 */
@Serializable
data class ProductPromptContextV1(
    @SerialName("protocol_version")
    val protocolVersion: String = "product.prompt.v1",
    val character: PromptCharacter,
    @SerialName("selected_chunk_ids")
    val selectedChunkIds: List<String> = emptyList(),
    @SerialName("macro_context")
    val macroContext: MacroContext,
    @SerialName("core_memory_block")
    val coreMemoryBlock: String,
    @SerialName("relationship_block")
    val relationshipBlock: String,
    @SerialName("relationship_stage")
    val relationshipStage: String = "",
    @SerialName("character_settings")
    val characterSettings: CharacterSettings,
    @SerialName("user_turn_context")
    val userTurnContext: UserTurnContext,
    @SerialName("episodic_memories")
    val episodicMemories: List<EpisodicMemory> = emptyList(),
    @SerialName("resolved_knowledge_answer")
    val resolvedKnowledgeAnswer: String = "",
    @SerialName("capability_blocks")
    val capabilityBlocks: List<String> = emptyList(),
    @SerialName("system_prompt_token_limit")
    val systemPromptTokenLimit: Int
)
