/*
 * Holds per-character AI options; an instance built with no arguments has relationship mode off, a
 * relaxed persona, automatic length and action, and voice disabled.
 */
package com.galvatia.product.android.chat.repo

data class CharacterAiSettings(
    val relationshipMode: String = "off",
    val personaMode: String = "relaxed",
    val length: String = "auto",
    val action: String = "auto",
    val voiceEnabled: Boolean = false,
    val voiceId: String = "",
)
