package com.galvatia.product.android.chat.character

/**
 * A compiled character: its id, display name, skill file bodies and
 * opening line.
 */
data class CompiledCharacter(
    val id: String,
    val displayName: String,
    /** Skill file bodies keyed by path. */
    val skillFiles: Map<String, String>,
    val opening: String,
)
