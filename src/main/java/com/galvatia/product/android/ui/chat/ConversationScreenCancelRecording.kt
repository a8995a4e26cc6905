/*
 * Discards an in-progress voice recording by cancelling the recorder, returning no audio.
 */
package com.galvatia.product.android.ui.chat

import com.galvatia.product.android.chat.voice.PcmRecorder

internal class ConversationScreenCancelRecording(
    private val voiceRecorder: PcmRecorder,
) {
    suspend operator fun invoke() {
        voiceRecorder.cancel()
    }
}
