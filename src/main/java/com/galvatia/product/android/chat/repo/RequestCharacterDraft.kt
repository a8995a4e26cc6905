/*
 * Wraps a character draft in a request body and sends it through the regular API client, returning
 * the unprocessed Retrofit response.
 */
package com.galvatia.product.android.chat.repo

import com.galvatia.product.android.chat.character.CharacterDraftDto
import com.galvatia.product.android.chat.character.CharacterDraftRequestDto
import com.galvatia.product.android.chat.character.CharacterDraftResponseDto
import retrofit2.Response

/**
 * Any HTTP status is left to the caller to handle.
 */
suspend fun ChatRepository.requestCharacterDraft(
    authorization: String,
    draft: CharacterDraftDto,
): Response<CharacterDraftResponseDto> =
    apiClient.api.characterDraft(
        authorization = authorization,
        body = CharacterDraftRequestDto(draft = draft),
    )
