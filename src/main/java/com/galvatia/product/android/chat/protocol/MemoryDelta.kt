/*
 * Models a memory update exchanged as JSON, mapping snake_case keys onto camelCase properties.
 */
package com.galvatia.product.android.chat.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Every field defaults to null, so a payload that omits any key still decodes.
 */
@Serializable
data class MemoryDelta(
    @SerialName("user_profile") val userProfile: UserProfileDelta? = null,
    val changes: List<MemoryChange>? = null,
    @SerialName("record_operations") val recordOperations: List<RecordOperation>? = null,
    @SerialName("custom_notes") val customNotes: List<String>? = null,
    val meta: JsonObject? = null,
)
