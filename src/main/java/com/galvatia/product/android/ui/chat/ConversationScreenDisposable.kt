/*
 * Cleanup result for a Compose disposable effect, run when the effect leaves composition or
 * restarts.
 */
package com.galvatia.product.android.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.galvatia.product.android.chat.voice.PcmRecorder
import com.galvatia.product.android.chat.voice.VoiceRepository

import kotlinx.coroutines.Job

class ConversationScreenDisposable(
    private val voiceRecorder: PcmRecorder,
    private val userId: String?,
    private val activeTtsJob: MutableState<Job?>,
    private val voiceRepository: VoiceRepository?,
    private val characterId: String,
) : DisposableEffectResult {
    // Stops recording, any running speech job and the character's voice playback.
    override fun dispose() {
        voiceRecorder.cancel()
        // The job is read from the shared state at dispose time, so whichever job was stored last
        // is the one cancelled; a null value is skipped.
        activeTtsJob.value?.cancel()
        // With no user id, or no voice repository, character playback is left alone.
        if (userId != null) {
            voiceRepository?.stopCharacter(userId, characterId)
        }
    }
}
