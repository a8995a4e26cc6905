/*
 * Persists AI settings for one character by delegating to the repository's
 * updateCharacterSettings; failures propagate to the caller.
 */
package com.galvatia.product.android.ui.chat

import com.galvatia.product.android.chat.repo.CharacterAiSettings
import com.galvatia.product.android.chat.repo.ChatRepository

internal suspend fun saveCharacterSettings(
  repository: ChatRepository,
  characterId: String,
  settings: CharacterAiSettings,
) {
  repository.updateCharacterSettings(characterId, settings)
}
