/*
 * Streams one chat run's server-sent events into a reply buffer and keeps a database copy of its
 * progress. The same events are forwarded to a flow collector, and the stream reconnects from the
 * last applied sequence number when it breaks. When the cloud reports completion, the reply is
 * saved and branch-state derivation is queued. The repository waits for that derivation, then
 * records the run's local status and outcome. Two maps shared across runs limit the work: one
 * pauses derivation per user, and one tracks runs whose derivation is still in progress.
 */
package com.galvatia.product.android.chat.repo

import com.galvatia.product.android.chat.net.ChatStreamClient
import com.galvatia.product.android.chat.prompt.PromptHistoryMessage
import com.galvatia.product.android.chat.protocol.SseEvent
import com.galvatia.product.android.chat.run.BranchStateKey
import com.galvatia.product.android.chat.run.BranchStateQueue
import com.galvatia.product.android.chat.run.RunStore
import com.galvatia.product.android.chat.run.localRunOutcome
import com.galvatia.product.android.chat.storage.ChatDatabase
import com.galvatia.product.android.network.ApiException
import com.galvatia.product.android.network.NetworkFailure
import com.galvatia.product.android.network.ProtocolFailure
import com.galvatia.product.android.session.SessionManager
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

class ChatRepository(
    private val sessionManager: SessionManager,
    private val streamClient: ChatStreamClient,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    companion object {
        private val BUFFER_GONE_CODES = emptySet<String>()
        /**
         * 5 × 60,000 = 300,000 ms: after a STATE_DERIVATION_UNAVAILABLE error, no derivation is
         * attempted for that user for this long.
         */
        private const val DERIVATION_PAUSE_MS = 5 * 60_000L
    }

    /**
     * Maps a user id to the clock time, in ms, before which derivation is skipped for that user.
     */
    private val statePausedUntil = ConcurrentHashMap<String, Long>()
    private val stateQueue = BranchStateQueue()
    // Run ids whose state derivation has not settled yet.
    private val liveStateRuns = ConcurrentHashMap.newKeySet<String>()

    /**
     * The reply starts as initialText, and the sequence counters start at initialSeq, so a run
     * with stored progress continues past the events it already holds.
     */
    private suspend fun FlowCollector<ChatTurnEvent>.receiveStream(
        database: ChatDatabase,
        userId: String,
        characterId: String,
        branchId: String,
        history: List<PromptHistoryMessage>,
        userMessage: String,
        clientMessageId: String,
        runId: String,
        attemptId: Int,
        streamUrl: String,
        initialSeq: Int,
        initialText: String,
        assistantOrigin: String?,
    ) {
        val reply = StringBuilder(initialText)
        var lastSeq = initialSeq
        // durableSeq and durableLength describe what the last accepted checkpoint covers, while
        // lastSeq and reply describe what has been applied in memory.
        var durableSeq = initialSeq
        var durableLength = initialText.length
        var lastCheckpointAt = clock()
        var saved: ChatMessage? = null
        var failureCode: String? = null
        var terminal = false
        var cloudCompleted = false
        // Counts reconnects. It covers both thrown network failures and streams that end without a
        // terminal event.
        var attempts = 0

        while (!terminal) {
            try {
                // When lastSeq is 0, null is passed instead, so the stream is requested from its
                // start. Otherwise events after lastSeq are requested.
                sessionManager.withAccessToken { accessToken ->
                    streamClient.events(
                        streamUrl,
                        accessToken,
                        lastSeq.takeIf { it > 0 },
                    ).collect { event ->
                        if (event.runId != runId) {
                            throw ProtocolFailure("stream run does not match the active run")
                        }
                        // Events the run has already applied are dropped. With lastSeq 5, an event
                        // with seq 5 is skipped, seq 6 is applied, and seq 7 throws.
                        if (event.seq <= lastSeq) return@collect
                        if (event.seq != lastSeq + 1) {
                            // A gap would lose text; reconnect from the last applied event.
                            throw NetworkFailure("stream sequence gap")
                        }
                        lastSeq = event.seq

                        when (event) {
                            is SseEvent.RunAccepted -> {
                                // Confirms that the server accepted this turn's message and not
                                // another one.
                                if (event.clientMessageId != clientMessageId) {
                                    throw ProtocolFailure("client message id mismatch")
                                }
                            }
                            is SseEvent.TextDelta -> {
                                reply.append(event.text)
                                emit(ChatTurnEvent.CloudChunk(event.text))
                                // A checkpoint is written when any one of three limits is reached
                                // since the last accepted checkpoint: event count, added
                                // characters, or elapsed time.
                                if ((lastSeq - durableSeq) >= DeltaCheckpointer.EVENT_THRESHOLD
                                    || (reply.length - durableLength) >= DeltaCheckpointer.CHAR_THRESHOLD
                                    || clock() - lastCheckpointAt >= DeltaCheckpointer.INTERVAL_MS
                                ) {
                                    val through = lastSeq
                                    val snapshot = reply.toString()
                                    // The durable marks move only when the batch is accepted.
                                    // After a rejection, the next delta retries from the same
                                    // durableSeq with a larger range.
                                    if (RunStore.checkpointBatch(
                                            database, runId, durableSeq, through, snapshot, Instant.now().toString()
                                        )
                                    ) {
                                        durableSeq = through
                                        durableLength = snapshot.length
                                        lastCheckpointAt = clock()
                                    }
                                }
                            }
                            is SseEvent.RunCompleted -> {
                                // terminal is set before saving, so the outer loop stops even if
                                // the save throws.
                                terminal = true
                                cloudCompleted = true
                                saved = RunStore.saveAssistantReply(
                                    database,
                                    runId,
                                    clientMessageId,
                                    attemptId,
                                    characterId,
                                    branchId,
                                    reply.toString(),
                                    assistantOrigin,
                                    Instant.now().toString(),
                                )
                            }
                            is SseEvent.RunFailed -> {
                                terminal = true
                                failureCode = event.code
                            }
                            is SseEvent.RunStopped -> terminal = true
                            else -> Unit
                        }
                    }
                }
            } catch (exception: CancellationException) {
                // Writes the text applied since the last checkpoint before cancellation continues
                // outward.
                if (lastSeq > durableSeq) {
                    RunStore.checkpointBatch(database, runId, durableSeq, lastSeq, reply.toString(), Instant.now().toString())
                }
                throw exception
            } catch (exception: ApiException) {
                // Rethrows unless no reply has been saved yet and the error code is one of
                // BUFFER_GONE_CODES.
                if (saved != null || exception.error.code !in BUFFER_GONE_CODES) throw exception
                // The server no longer holds the run's buffer: end the run as expired.
                failureCode = "RUN_BUFFER_EXPIRED"
                break
            } catch (exception: NetworkFailure) {
                // Once the reply is saved there is nothing left to receive, so no reconnect is
                // made.
                if (saved != null) break
                // Up to three reconnects before the run counts as interrupted.
                attempts += 1
                // The first call plus three reconnects are allowed. The fourth failure makes
                // attempts 4, and the run is marked interrupted.
                if (attempts > 3) {
                    failureCode = "RUN_STREAM_INTERRUPTED"
                    break
                }
                continue
            }
            // Reached when the stream closes normally. Without a terminal event, this counts as a
            // reconnect, just as a network failure does.
            if (terminal || saved != null) break
            attempts += 1
            if (attempts > 3) {
                failureCode = "RUN_STREAM_INTERRUPTED"
                break
            }
        }

        // This is the final flush. Unlike the flush on cancellation, a rejected batch here fails
        // the turn.
        if (lastSeq > durableSeq) {
            val committed = RunStore.checkpointBatch(
                database, runId, durableSeq, lastSeq, reply.toString(), Instant.now().toString()
            )
            if (!committed) throw ProtocolFailure("run checkpoint rejected")
        }
        val completed = saved
        var stateApplied = completed != null && userMessage.isBlank()

        if (completed != null) {
            // The reply is saved: derive the branch state in the background, one run per branch at a time.
            if (!RunStore.markStatePending(database, runId, Instant.now().toString())) {
                throw ProtocolFailure("run state transition rejected")
            }
            liveStateRuns.add(runId)
            // The block's Boolean result says whether state was applied. Keys include the user,
            // the character and the branch.
            val pending = stateQueue.submit(
                CoroutineScope(coroutineContext),
                BranchStateKey(userId, characterId, branchId),
            ) {
                try {
                    // While the user's pause is active, the block returns false without calling
                    // derivation. For example, an unavailability error at 1,000,000 blocks
                    // derivation until 1,300,000.
                    if (clock() < (statePausedUntil[userId] ?: 0L)) {
                        false
                    } else {
                        try {
                            deriveAndApplyState(
                                database,
                                characterId,
                                branchId,
                                runId,
                                clientMessageId,
                                userMessage,
                                completed,
                                history,
                            )
                        } catch (exception: CancellationException) {
                            // Rethrown so the catch-all below cannot absorb cancellation as an
                            // ordinary failure.
                            throw exception
                        } catch (exception: ApiException) {
                            if (exception.error.code == "STATE_DERIVATION_UNAVAILABLE") {
                                statePausedUntil[userId] = clock() + DERIVATION_PAUSE_MS
                            }
                            false
                        } catch (exception: Exception) {
                            false
                        }
                    }
                } finally {
                    // The run's state derivation has settled.
                    liveStateRuns.remove(runId)
                }
            }
            // Sent before waiting, so the collector learns that the reply is done while state
            // derivation is still running.
            emit(ChatTurnEvent.GenerationFinished(runId))
            stateApplied = pending.await()
            // Any false result leads to a warning: a pause, an API error, any other exception, or
            // a false return from derivation.
            if (!stateApplied) emit(ChatTurnEvent.StateWarning(runId))
        }
        // An explicit failure code wins. Otherwise a run with no saved reply counts as
        // interrupted. For example, RunStopped before any save gives RUN_STREAM_INTERRUPTED.
        val failure = failureCode ?: if (completed == null) "RUN_STREAM_INTERRUPTED" else null
        val (localStatus, localOutcome) = localRunOutcome(
            completed != null,
            stateApplied,
            cloudCompleted,
            failure,
        )
        // The run is finished locally on every path that reaches this point, whether the outcome
        // is a success, a warning or a failure.
        RunStore.finish(
            database,
            runId,
            localStatus,
            localOutcome,
            Instant.now().toString(),
        )
        // Only runs that never saved a reply report Failed. A saved reply has already produced
        // GenerationFinished.
        if (failure != null && completed == null) emit(ChatTurnEvent.Failed(failure))
    }

}
