/*
 * Rebuilds the outcome of a character's latest chat run after the app resumes, as a flow of turn
 * events run on the IO dispatcher. resume first has RunStore finalize runs left pending by an
 * earlier process, then reads the latest run on the loaded branch. From the stored status and
 * whether an assistant message exists, it replays a failure, reattaches to the stream through
 * receiveStream, or settles the final status and emits the completed message. validateMessage
 * trims and bounds outgoing text.
 */
package com.galvatia.product.android.chat.repo

import com.galvatia.product.android.chat.run.RunStore
import com.galvatia.product.android.chat.storage.ChatDatabase
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

class ChatRepository {
    // Runs whose state is still being applied in this process; never finalized after a restart.
    private val liveStateRuns: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

    /**
     * Surrounding whitespace doesn't count toward the 20,000-character limit; empty or overlong
     * text throws IllegalArgumentException.
     */
    internal fun validateMessage(text: String): String {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) throw IllegalArgumentException("消息不能为空")
        if (trimmed.length > 20_000) throw IllegalArgumentException("消息过长（上限 20000 字）")
        return trimmed
    }


    fun resume(characterId: String): Flow<ChatTurnEvent> = flow {
        val (database, ownerId) = database()
        val branch = loadBranch(database, characterId)
        // Must run before the latest run is read, so a run abandoned by a killed process is closed
        // rather than reattached; ids in liveStateRuns are left alone.
        RunStore.finalizePendingAfterRestart(
            database,
            characterId,
            branch.id,
            Instant.now().toString(),
            liveStateRuns
        )
        val runId = RunStore.latestId(database, characterId, branch.id) ?: return@flow
        val run = RunStore.get(database, runId) ?: return@flow
        // These runs were already delivered, so the flow ends without events.
        if (run.status == "completed" || run.status == "partial_success") return@flow
        val userContent = loadUserMessage(database, characterId, branch.id, run.clientMessageId)
        // Without the stored user message nothing can be replayed, so the run is closed as
        // interrupted without any event.
        if (userContent == null) {
            RunStore.finish(database, runId, "interrupted", "RUN_STREAM_INTERRUPTED",
                Instant.now().toString())
            return@flow
        }
        emit(
            ChatTurnEvent.Started(
                clientMessageId = run.clientMessageId,
                runId = runId,
                attemptId = run.attemptId,
                userContent = userContent
            )
        )
        // Failed runs replay any saved partial text, then the stored code, defaulting to
        // RUN_STREAM_INTERRUPTED.
        if (run.status in setOf("failed", "cancelled", "interrupted")) {
            if (run.partialText.isNotEmpty()) emit(ChatTurnEvent.Delta(run.partialText))
            emit(
                ChatTurnEvent.Failed(
                    run.failureCode ?: "RUN_STREAM_INTERRUPTED"
                )
            )
            return@flow
        }
        // With no assistant message yet, only a run still streaming with a known URL can be
        // resumed.
        if (run.assistantMessageId == null) {
            val streamUrl = run.streamUrl
            if (run.status != "streaming" || streamUrl == null) {
                RunStore.finish(database, runId, "interrupted", "RUN_STREAM_INTERRUPTED",
                    Instant.now().toString())
                emit(ChatTurnEvent.Failed("RUN_STREAM_INTERRUPTED"))
                return@flow
            }
            emit(ChatTurnEvent.Accepted(runId))
            if (run.partialText.isNotEmpty()) {
                emit(ChatTurnEvent.Delta(run.partialText))
            }
            val history = loadHistoryBeforeMessage(
                database, characterId, branch.id, run.clientMessageId
            )
            try {
                // Continues from lastEventSeq with the saved partial text, which was just emitted
                // as one Delta.
                receiveStream(
                    this@flow, database, ownerId, characterId,
                    branch.id, history,
                    userContent,
                    run.clientMessageId, runId,
                    run.attemptId, streamUrl,
                    run.lastEventSeq, run.partialText
                )
            } catch (error: Exception) {
                // Re-read because receiveStream may have stored an assistant message; if so the
                // run is partial_success, otherwise interrupted. The error still reaches the
                // collector.
                val fallbackRun = RunStore.get(database, runId)
                val status = if (fallbackRun?.assistantMessageId != null) {
                    "partial_success"
                } else "interrupted"
                RunStore.finish(
                    database, runId, status,
                    if (status == "partial_success") "STATE_DELTA_FAILED"
                    else "RUN_STREAM_INTERRUPTED",
                    Instant.now().toString()
                )
                throw error
            }
            return@flow
        }
        val assistant = loadAssistantMessage(
            database, characterId, branch.id, run.assistantMessageId
        )
        // Example: stateStatus "applied" gives partial_success with CLOUD_RUN_INCOMPLETE;
        // "cloud_completed" with non-blank user text gives partial_success with
        // STATE_DELTA_FAILED.
        val status = when {
            run.stateStatus == "applied_cloud_completed" -> "completed"
            userContent.isBlank() && run.stateStatus == "cloud_completed" -> "completed"
            else -> "partial_success"
        }
        // A blank user message only depends on the cloud run; otherwise the local state delta decides.
        val errorCode = when {
            userContent.isBlank() -> if (status == "completed") null else "CLOUD_RUN_INCOMPLETE"
            run.stateStatus == "applied_cloud_completed" -> null
            run.stateStatus == "applied" -> "CLOUD_RUN_INCOMPLETE"
            run.stateStatus == "cloud_completed" && userContent.isBlank() -> null
            else -> "STATE_DELTA_FAILED"
        }
        RunStore.finish(database, runId, status, errorCode, Instant.now().toString())
        // The run is finished even when the assistant message can't be loaded; then no Completed
        // event is sent.
        assistant?.let { emit(ChatTurnEvent.Completed(it)) }
    }.flowOn(Dispatchers.IO)

}
