/*
 * Looks up a character's TTS voice id by asking the repository.
 */
package com.galvatia.product.android.ui.chat

import com.galvatia.product.android.chat.repo.ChatRepository

internal suspend fun ttsVoiceId(repository: ChatRepository, characterId: String): String =
    repository.ttsVoiceId(characterId)
