/*
 * Sends a character draft and returns the parsed response body instead of the raw response.
 */
package com.galvatia.product.android.chat.repo

import com.galvatia.product.android.chat.character.CharacterDraftDto
import com.galvatia.product.android.chat.character.CharacterDraftResponseDto

/**
 * The request goes through requestCharacterDraft, and apiClient.execute turns its Response into
 * the body.
 */
suspend fun ChatRepository.executeCharacterDraft(
    authorization: String,
    draft: CharacterDraftDto,
): CharacterDraftResponseDto = apiClient.execute { requestCharacterDraft(authorization, draft) }
