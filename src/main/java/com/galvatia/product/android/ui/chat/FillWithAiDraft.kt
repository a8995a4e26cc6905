/*
 * Asks the repository to fill in the current character draft and returns the result without
 * writing it back into the draft state.
 */
package com.galvatia.product.android.ui.chat

import androidx.compose.runtime.MutableState

import com.galvatia.product.android.chat.character.CharacterDraftDto
import com.galvatia.product.android.chat.repo.ChatRepository

internal suspend fun fillWithAiDraft(
  repository: ChatRepository,
  draft: MutableState<CharacterDraftDto>,
): CharacterDraftDto {
  return repository.fillDraft(draft.value)
}
