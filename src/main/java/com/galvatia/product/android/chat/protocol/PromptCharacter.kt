/*
 * Holds a character prompt definition read from JSON; only name is required, and every other field
 * falls back to an empty string, empty map or default SamplingOverrides when its key is absent.
 */
package com.galvatia.product.android.chat.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Snake_case wire keys map to camelCase properties through SerialName.
 */
@Serializable
data class PromptCharacter(
    val name: String,
    val version: String = "",
    @SerialName("char_version") val charVersion: String = "",
    val persona: String = "",
    @SerialName("skill_context") val skillContext: String = "",
    @SerialName("skill_modules") val skillModules: Map<String, SkillModule> = emptyMap(),
    @SerialName("writing_examples") val writingExamples: String = "",
    @SerialName("post_history_instructions") val postHistoryInstructions: String = "",
    @SerialName("sampling_overrides") val samplingOverrides: SamplingOverrides = SamplingOverrides(),
)
