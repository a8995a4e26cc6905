/*
 * Fills the blank fields of one character draft from another draft, field by field.
 */
package com.galvatia.product.android.chat.character

/**
 * Keeps the receiver's value unless it is blank (empty or whitespace only); e.g. personality "  "
 * with generated "shy" gives "shy".
 */
internal fun CharacterDraftDto.mergedWith(generated: CharacterDraftDto): CharacterDraftDto {
    return CharacterDraftDto(
        identity = identity.ifBlank { generated.identity },
        personality = personality.ifBlank { generated.personality },
        speechStyle = speechStyle.ifBlank { generated.speechStyle },
        appearance = appearance.ifBlank { generated.appearance },
        preferences = preferences.ifBlank { generated.preferences },
        worldview = worldview.ifBlank { generated.worldview },
        relationshipTendency = relationshipTendency.ifBlank { generated.relationshipTendency },
        opening = opening.ifBlank { generated.opening },
        examples = examples.ifBlank { generated.examples },
    )
}
