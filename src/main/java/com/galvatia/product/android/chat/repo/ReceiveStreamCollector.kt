/*
 * Consumes the server-sent event stream of one chat run. It checks each event's run id and
 * sequence, builds the assistant reply in the shared StringBuilder, and forwards text deltas and
 * the completed message downstream. It stores the finished assistant message through the
 * repository. The caller owns the Ref holders: they carry the last and durable sequence numbers,
 * the terminal flag, the cloud-completed flag, the failure code and the saved message across
 * events, and they remain readable after collection ends.
 */
package com.galvatia.product.android.chat.repo

import com.galvatia.product.android.chat.protocol.SseEvent
import com.galvatia.product.android.chat.run.RunStore
import com.galvatia.product.android.chat.storage.ChatDatabase
import com.galvatia.product.android.network.ProtocolFailure

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

internal class ReceiveStreamCollector(
    private val runId: String,
    private val lastSeq: Ref.IntRef,
    private val clientMessageId: String,
    private val attemptId: Int,
    private val characterId: String,
    private val branchId: String,
    private val reply: StringBuilder,
    private val downstream: FlowCollector<ChatTurnEvent>,
    private val repository: ChatRepository,
    private val database: ChatDatabase,
    private val assistantOrigin: String,
    private val saved: Ref.ObjectRef<ChatMessage?>,
    private val terminal: Ref.BooleanRef,
    private val cloudCompleted: Ref.BooleanRef,
    private val failureCode: Ref.ObjectRef<String?>,
    private val durableLength: Ref.IntRef,
    private val lastCheckpointAt: Ref.LongRef,
    private val durableSeq: Ref.IntRef,
) : FlowCollector<SseEvent> {
    override suspend fun emit(event: SseEvent) {
        if (event.runId != runId) throw ProtocolFailure("stream run mismatch")
        // A replayed or duplicate event is dropped without error. With lastSeq at 4, seq 3 or 4 is
        // ignored, seq 5 is accepted and seq 6 throws as a gap.
        if (event.seq <= lastSeq.element) return
        if (event.seq != lastSeq.element + 1) throw ProtocolFailure("stream sequence gap")
        lastSeq.element = event.seq
        when (event) {
            is SseEvent.RunStarted -> {
                // A run-started event must name the same message, attempt, character and branch
                // that this collector was built for.
                if (event.payload.clientMessageId != clientMessageId || event.payload.attemptId != attemptId || event.payload.character != characterId || event.payload.branchId != branchId) {
                    throw ProtocolFailure("run target mismatch")
                }
            }
            is SseEvent.AssistantDelta -> {
                reply.append(event.text)
                downstream.emit(ChatTurnEvent.Delta(event.text))
            }
            is SseEvent.AssistantCompleted -> {
                if (event.payload.clientMessageId != clientMessageId || event.payload.attemptId != attemptId) {
                    throw ProtocolFailure("assistant identity mismatch")
                }
                // isBlank also rejects a reply made only of whitespace, before anything is stored.
                if (reply.isBlank()) throw ProtocolFailure("empty assistant reply")
                val message = ChatMessage(
                    event.payload.messageId,
                    "assistant",
                    reply.toString(),
                    reply.toString(),
                    java.time.Instant.now().toString(),
                )
                // The message is stored before saved is set and Completed is emitted, so
                // downstream only ever sees a message that has been persisted.
                repository.persistAssistant(database, characterId, branchId, runId, message, assistantOrigin)
                saved.element = message
                downstream.emit(ChatTurnEvent.Completed(message))
            }
            is SseEvent.Usage -> Unit
            is SseEvent.RunCompleted -> {
                terminal.element = true
                // Any status other than "completed" leaves cloudCompleted false, and only
                // "cancelled" also records a failure code.
                cloudCompleted.element = event.payload.status == "completed"
                if (event.payload.status == "cancelled") failureCode.element = "RUN_CANCELLED"
            }
            is SseEvent.RunFailed -> {
                terminal.element = true
                failureCode.element = event.payload.code
            }
            is SseEvent.Error -> {
                terminal.element = true
                failureCode.element = event.payload.code
            }
            is SseEvent.StateDelta,
            is SseEvent.StateFailed,
            is SseEvent.Meta,
            is SseEvent.Audio -> Unit
        }
        // Deltas are checkpointed in batches, by accumulated text size or elapsed time; other events always are.
        val checkpointNow = event !is SseEvent.AssistantDelta ||
            reply.length - durableLength.element >= 1024 ||
            repository.clock() - lastCheckpointAt.element >= 250
        // Example: durableLength 2000 and reply length 2900 give 900, which is below 1024, so a
        // delta arriving less than 250 clock units after the last checkpoint is not checkpointed.
        if (checkpointNow) {
            // The batch runs from the last durable sequence up to this event and stores the full
            // reply text. Its final flag is true only for a run-completed event whose status is
            // completed.
            val checkpointed = RunStore.checkpointBatch(
                database,
                runId,
                durableSeq.element,
                event.seq,
                reply.toString(),
                java.time.Instant.now().toString(),
                event is SseEvent.RunCompleted && event.payload.status == "completed",
            )
            // A rejected checkpoint ends collection and leaves the durable markers unchanged.
            if (!checkpointed) throw ProtocolFailure("run checkpoint rejected")
            // The durable markers move forward only after the store accepts the checkpoint.
            durableSeq.element = event.seq
            durableLength.element = reply.length
            lastCheckpointAt.element = repository.clock()
        }
    }
}
