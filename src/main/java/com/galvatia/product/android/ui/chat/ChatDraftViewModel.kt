/*
 * Keys are built by prefixing the character id with text: or images:, so drafts of different
 * characters stay apart. Each getter returns a StateFlow that emits whenever the matching setter
 * writes that same key.
 */
package com.galvatia.product.android.ui.chat

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.StateFlow

/**
 * Per-character composer drafts (text + pending image attachments), persisted through
 * `SavedStateHandle` and keyed by character id.
 */
class ChatDraftViewModel(private val saved: SavedStateHandle) : ViewModel() {

  /**
   * Empty string until a draft is saved for this id.
   */
  fun text(characterId: String): StateFlow<String> = saved.getStateFlow("text:$characterId", "")

  fun setText(characterId: String, value: String) {
    saved["text:$characterId"] = value
  }

  fun images(characterId: String): StateFlow<ArrayList<String>> =
    saved.getStateFlow("images:$characterId", arrayListOf())

  fun setImages(characterId: String, value: List<String>) {
    // Stored as a concrete `ArrayList`, the same type `images` reads back.
    saved["images:$characterId"] = ArrayList(value)
  }
}
