/*
 * Wraps the AI fill request in a click handler. The returned lambda forwards resources, scope, the
 * busy and failure flags, the draft and the message states to fillCharacterDraftWithAi on each
 * call.
 */
package com.galvatia.product.android.ui.chat

import android.content.res.Resources

import androidx.compose.runtime.MutableState

import com.galvatia.product.android.chat.character.CharacterDraftDto
import com.galvatia.product.android.chat.repo.ChatRepository

import kotlinx.coroutines.CoroutineScope

/**
 * Calling fillWithAiAction itself starts no request; each invocation of the returned handler
 * triggers a fresh fill.
 */
internal fun fillWithAiAction(
  resources: Resources,
  scope: CoroutineScope,
  loadBusy: MutableState<Boolean>,
  loadFailed: MutableState<Boolean>,
  aiBusy: MutableState<Boolean>,
  saveBusy: MutableState<Boolean>,
  draft: MutableState<CharacterDraftDto>,
  error: MutableState<String>,
  notice: MutableState<String>,
  repository: ChatRepository,
): () -> Unit = {
  fillCharacterDraftWithAi(
    resources = resources,
    scope = scope,
    loadBusy = loadBusy,
    loadFailed = loadFailed,
    aiBusy = aiBusy,
    saveBusy = saveBusy,
    draft = draft,
    error = error,
    notice = notice,
    repository = repository,
  )
}
