/*
 * Wraps a request to speak one chat message as a zero-argument function object, so it fits
 * anywhere a plain () -> Unit callback is expected. Invoking it forwards every captured value
 * unchanged to speakMessage. The MutableState holders are the same objects the caller holds, so
 * any writes made through them are visible to the caller.
 */
package com.galvatia.product.android.ui.chat

import androidx.compose.runtime.MutableState
import com.galvatia.product.android.chat.repo.ChatMessage
import com.galvatia.product.android.chat.repo.ChatRepository
import com.galvatia.product.android.chat.voice.SpeechPhase
import com.galvatia.product.android.chat.voice.VoiceRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * All values are fixed at construction, so a different message or character needs a new instance.
 */
internal class SpeakMessageAction(
    private val message: ChatMessage,
    private val voiceRepository: VoiceRepository,
    private val userId: String,
    private val scope: CoroutineScope,
    private val ttsBusyMessage: MutableState<String?>,
    private val activeTtsJob: MutableState<Job?>,
    private val speechPhase: MutableState<SpeechPhase>,
    private val characterId: String,
    private val ttsError: MutableState<String?>,
    private val repository: ChatRepository
) : () -> Unit {
    override fun invoke() {
        speakMessage(
            voiceRepository = voiceRepository,
            userId = userId,
            scope = scope,
            ttsBusyMessage = ttsBusyMessage,
            activeTtsJob = activeTtsJob,
            speechPhase = speechPhase,
            characterId = characterId,
            ttsError = ttsError,
            repository = repository,
            message = message
        )
    }
}
