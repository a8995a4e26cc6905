/*
 * Holds a character draft as nine plain text fields that can be read from and written to a
 * serialized form.
 */
package com.galvatia.product.android.chat.character

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to empty, so missing keys decode as empty strings; two fields use
 * snake_case serialized names.
 */
@Serializable
data class CharacterDraftDto(
    val identity: String = "",
    val personality: String = "",
    @SerialName("speech_style")
    val speechStyle: String = "",
    val appearance: String = "",
    val preferences: String = "",
    val worldview: String = "",
    @SerialName("relationship_tendency")
    val relationshipTendency: String = "",
    val opening: String = "",
    val examples: String = "",
)
