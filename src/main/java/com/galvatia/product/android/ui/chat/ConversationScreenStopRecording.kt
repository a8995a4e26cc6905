/*
 * Ends the current voice recording and returns the captured bytes from the recorder.
 */
package com.galvatia.product.android.ui.chat

import com.galvatia.product.android.chat.voice.PcmRecorder

internal class ConversationScreenStopRecording(
    private val voiceRecorder: PcmRecorder,
) {
    suspend operator fun invoke(): ByteArray = voiceRecorder.stop()
}
