/*
 * Lists the events one chat turn can emit, from its start through streamed text deltas to
 * completion or failure, so consumers can match on them exhaustively.
 */
package com.galvatia.product.android.chat.repo

sealed interface ChatTurnEvent {
    /**
     * Only clientMessageId is required, and attemptId defaults to 1.
     */
    data class Started(
        val clientMessageId: String,
        val runId: String? = null,
        val attemptId: Int = 1,
        val userText: String? = null,
    ) : ChatTurnEvent

    data class Accepted(val runId: String) : ChatTurnEvent
    data class Delta(val text: String) : ChatTurnEvent
    data class Completed(val message: ChatMessage) : ChatTurnEvent
    data class GenerationFinished(val runId: String) : ChatTurnEvent
    data class StateWarning(val runId: String) : ChatTurnEvent
    data class Failed(val code: String) : ChatTurnEvent
    data class Notice(val text: String) : ChatTurnEvent
}
