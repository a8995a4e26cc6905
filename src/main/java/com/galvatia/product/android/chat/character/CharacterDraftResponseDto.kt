/*
 * Holds a decoded character-draft reply: the drafted character plus protocol version, operation
 * name and usage.
 */
package com.galvatia.product.android.chat.character

import com.galvatia.product.android.chat.protocol.UsageV1
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON key protocol_version maps to protocolVersion; other keys match property names.
 */
@Serializable
data class CharacterDraftResponseDto(
    @SerialName("protocol_version") val protocolVersion: String,
    val operation: String,
    val result: CharacterDraftDto,
    val usage: UsageV1,
)
