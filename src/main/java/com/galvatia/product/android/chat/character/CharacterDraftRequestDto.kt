/*
 * Request body serialized with kotlinx.serialization that wraps a draft with a protocol version
 * and an operation defaulting to "fill".
 */
package com.galvatia.product.android.chat.character

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CharacterDraftRequestDto(
    @SerialName("protocol_version")
    val protocolVersion: String = "d7.v1",
    val operation: String = "fill",
    val draft: CharacterDraftDto,
)
