/*
 * Packages the start of a voice recording as a () -> Unit so a control can trigger it. It forwards
 * the offline flag, the context, the recorder and the recording, transcribing, error and
 * mic-permission state holders to startConversationRecording.
 */
package com.galvatia.product.android.ui.chat

import android.content.Context
import android.content.res.Resources
import androidx.compose.runtime.MutableState
import com.galvatia.product.android.chat.voice.PcmRecorder

internal class StartRecordingAction(
    private val offline: Boolean,
    private val context: Context,
    private val voiceRecorder: PcmRecorder,
    private val resources: Resources,
    private val recording: MutableState<Boolean>,
    private val transcribing: MutableState<Boolean>,
    private val voiceError: MutableState<String>,
    private val showMicPermissionInfo: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The offline flag is fixed when the action is built, so a newer connectivity state reaches
     * startConversationRecording only through a newly built action.
     */
    override fun invoke() {
        startConversationRecording(
            offline = offline,
            context = context,
            voiceRecorder = voiceRecorder,
            resources = resources,
            recording = recording,
            transcribing = transcribing,
            voiceError = voiceError,
            showMicPermissionInfo = showMicPermissionInfo,
        )
    }
}
