/*
 * Ends a voice recording as a (Boolean) -> Unit callback, where the caller passes whether the
 * recording was cancelled (VoiceInputButton's flag). Each call sends the recorder, voice
 * repository, coroutine scope, draft view model and character id to finishConversationRecording,
 * along with that flag turned into success. It also passes the recording, transcribing, error,
 * voice-draft and voice-mode state holders, which are shared with the screen.
 */
package com.galvatia.product.android.ui.chat

import android.content.res.Resources
import androidx.compose.runtime.MutableState
import com.galvatia.product.android.chat.voice.PcmRecorder
import com.galvatia.product.android.chat.voice.VoiceRepository
import kotlinx.coroutines.CoroutineScope

internal class FinishRecordingAction(
    private val scope: CoroutineScope,
    private val recording: MutableState<Boolean>,
    private val voiceRepository: VoiceRepository,
    private val resources: Resources,
    private val drafts: ChatDraftViewModel,
    private val characterId: String,
    private val voiceRecorder: PcmRecorder,
    private val transcribing: MutableState<Boolean>,
    private val voiceError: MutableState<String>,
    private val voiceDraft: MutableState<Boolean>,
    private val voiceMode: MutableState<Boolean>,
) : (Boolean) -> Unit {
    /**
     * Only the cancelled flag is supplied per call, and everything else is fixed at construction,
     * so one instance serves both the finished and the cancelled outcome.
     */
    override fun invoke(cancelled: Boolean) {
        finishConversationRecording(
            scope = scope,
            recording = recording,
            voiceRepository = voiceRepository,
            resources = resources,
            drafts = drafts,
            characterId = characterId,
            voiceRecorder = voiceRecorder,
            transcribing = transcribing,
            voiceError = voiceError,
            voiceDraft = voiceDraft,
            voiceMode = voiceMode,
            success = !cancelled,
        )
    }
}
