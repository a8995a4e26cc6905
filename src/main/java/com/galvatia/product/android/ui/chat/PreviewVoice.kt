/*
 * Plays a voice preview and mirrors its progress and failure into two observable Compose states.
 */
package com.galvatia.product.android.ui.chat

import androidx.compose.runtime.MutableState

import com.galvatia.product.android.chat.voice.VoiceRepository

import java.util.concurrent.CancellationException

internal suspend fun previewVoice(
  voice: VoiceRepository,
  userId: String,
  voiceId: String,
  voicePreviewing: MutableState<Boolean>,
  voicePreviewError: MutableState<String?>,
) {
  voicePreviewing.value = true
  voicePreviewError.value = null
  try {
    voice.preview(userId, voiceId)
  } catch (ce: CancellationException) {
    throw ce
  } catch (e: Exception) {
    voicePreviewError.value = e.friendly()
  } finally {
    voicePreviewing.value = false
  }
}
