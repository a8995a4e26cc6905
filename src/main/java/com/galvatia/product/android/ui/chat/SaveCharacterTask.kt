/*
 * Saves the character draft held in Compose state to the chat repository and returns the character
 * the repository gives back.
 */
package com.galvatia.product.android.ui.chat

import androidx.compose.runtime.MutableState
import com.galvatia.product.android.chat.character.CharacterDraftDto
import com.galvatia.product.android.chat.repo.ChatCharacter
import com.galvatia.product.android.chat.repo.ChatRepository

internal class SaveCharacterTask(
    private val characterId: String?,
    private val repository: ChatRepository,
    private val draftState: MutableState<CharacterDraftDto>,
) {
    suspend fun run(): ChatCharacter {
        // The draft is read when run executes, not when the task is built, so edits made in
        // between are included.
        val dto = draftState.value
        // A null id creates a new character; any other id updates that character.
        return if (characterId == null) {
            repository.createCharacter(dto)
        } else {
            repository.updateCharacter(characterId, dto)
        }
    }
}
