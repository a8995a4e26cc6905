/*
 * Builds the click handler for saving the character editor. The returned lambda captures every
 * piece of editor state and forwards it unchanged to saveCharacterDraftEditor each time it runs.
 * Calling saveAction itself starts no work; saving begins only when the lambda is invoked.
 */
package com.galvatia.product.android.ui.chat

import android.net.Uri

import androidx.compose.runtime.MutableState

import com.galvatia.product.android.chat.character.CharacterDraftDto
import com.galvatia.product.android.chat.repo.CharacterAiSettings
import com.galvatia.product.android.chat.repo.ChatCharacter
import com.galvatia.product.android.chat.repo.ChatRepository
import com.galvatia.product.android.ui.appearance.AppearanceStore

import kotlinx.coroutines.CoroutineScope

/**
 * The lambda captures the MutableState holders rather than their values. Each invocation therefore
 * sees the current draft, settings and pending image Uris, not a snapshot taken when the handler
 * was created.
 */
internal fun saveAction(
  scope: CoroutineScope,
  loadBusy: MutableState<Boolean>,
  loadFailed: MutableState<Boolean>,
  aiBusy: MutableState<Boolean>,
  saveBusy: MutableState<Boolean>,
  characterId: String?,
  appearance: AppearanceStore,
  onSaved: (ChatCharacter) -> Unit,
  error: MutableState<String>,
  notice: MutableState<String>,
  repository: ChatRepository,
  draft: MutableState<CharacterDraftDto>,
  aiSettings: MutableState<CharacterAiSettings>,
  pendingAvatar: MutableState<Uri?>,
  pendingBackground: MutableState<Uri?>,
): () -> Unit = {
  saveCharacterDraftEditor(
    scope = scope,
    loadBusy = loadBusy,
    loadFailed = loadFailed,
    aiBusy = aiBusy,
    saveBusy = saveBusy,
    characterId = characterId,
    appearance = appearance,
    onSaved = onSaved,
    error = error,
    notice = notice,
    repository = repository,
    draft = draft,
    aiSettings = aiSettings,
    pendingAvatar = pendingAvatar,
    pendingBackground = pendingBackground,
  )
}
