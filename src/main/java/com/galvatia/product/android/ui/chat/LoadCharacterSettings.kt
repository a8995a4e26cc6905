/*
 * Loads a character's AI settings by id straight from the chat repository, with no caching or
 * fallback here.
 */
package com.galvatia.product.android.ui.chat

import com.galvatia.product.android.chat.repo.CharacterAiSettings
import com.galvatia.product.android.chat.repo.ChatRepository

internal suspend fun loadCharacterSettings(repository: ChatRepository, characterId: String): CharacterAiSettings =
  repository.characterSettings(characterId)
