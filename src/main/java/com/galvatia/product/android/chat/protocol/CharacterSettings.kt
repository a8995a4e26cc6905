/*
 * Serializable character settings stored under snake_case JSON keys; every field has a default, so
 * decoding fills any missing key with "natural", "relaxed" or a default ResponseStyle.
 */
package com.galvatia.product.android.chat.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CharacterSettings(
    @SerialName("relationship_mode") val relationshipMode: String = "natural",
    @SerialName("persona_mode") val personaMode: String = "relaxed",
    @SerialName("response_style") val responseStyle: ResponseStyle = ResponseStyle(),
)
