/*
 * Fetches the editable draft for one character id by delegating directly to the chat repository's
 * characterDraft call.
 */
package com.galvatia.product.android.ui.chat

import com.galvatia.product.android.chat.character.CharacterDraftDto
import com.galvatia.product.android.chat.repo.ChatRepository

internal suspend fun loadCharacterDraft(repository: ChatRepository, characterId: String): CharacterDraftDto =
  repository.characterDraft(characterId)
