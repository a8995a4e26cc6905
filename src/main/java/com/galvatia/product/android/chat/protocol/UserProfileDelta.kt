/*
 * Describes a JSON-decoded change to a user profile, with optional name and add or replace lists
 * for facts, preferences and dislikes.
 */
package com.galvatia.product.android.chat.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Every field defaults to null, so keys missing from the JSON decode as null; add lists accept any
 * JSON element, but replace lists accept only strings.
 */
@Serializable
data class UserProfileDelta(
    val name: String? = null,
    @SerialName("known_facts_add") val knownFactsAdd: List<JsonElement>? = null,
    @SerialName("preferences_add") val preferencesAdd: List<JsonElement>? = null,
    @SerialName("dislikes_add") val dislikesAdd: List<JsonElement>? = null,
    @SerialName("known_facts_replace") val knownFactsReplace: List<String>? = null,
    @SerialName("preferences_replace") val preferencesReplace: List<String>? = null,
    @SerialName("dislikes_replace") val dislikesReplace: List<String>? = null,
)
