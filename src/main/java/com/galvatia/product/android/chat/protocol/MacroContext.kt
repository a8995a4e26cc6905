/*
 * Carries a serializable record of a user name, a current-time string, two seed strings and a list
 * of MacroMessage entries.
 */
package com.galvatia.product.android.chat.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only messages has a default, so input without that key decodes to an empty list, while the other
 * four keys are required.
 */
@Serializable
data class MacroContext(
    @SerialName("user_name") val userName: String,
    val now: String,
    @SerialName("random_seed") val randomSeed: String,
    @SerialName("pick_seed") val pickSeed: String,
    val messages: List<MacroMessage> = emptyList(),
)
