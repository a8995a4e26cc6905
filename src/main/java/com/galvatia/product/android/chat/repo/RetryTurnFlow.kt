/*
 * Retries an earlier user message as a new attempt. It loads the character, the current branch,
 * the stored user message, the history before it and the branch state. Next it records a new run
 * in the "starting" state, emits Started and hands the rest of the turn to the repository's
 * recorded-turn execution.
 */
package com.galvatia.product.android.chat.repo

import com.galvatia.product.android.chat.run.RunStore
import com.galvatia.product.android.chat.run.StoredRun

import java.util.UUID

import kotlinx.coroutines.flow.FlowCollector

internal class RetryTurnFlow(
    private val attemptId: Int,
    private val repository: ChatRepository,
    private val characterId: String,
    private val clientMessageId: String,
) {

    suspend operator fun invoke(collector: FlowCollector<ChatTurnEvent>) {
        // Only attempt numbers from 2 through 1000 are accepted.
        require(attemptId in 2..1000) { "重试次数超限" }
        val (db, account) = repository.database()
        val character = repository.loadCharacter(db, characterId)
        val branch = repository.loadBranch(db, characterId)
        val user = repository.loadUserMessage(db, characterId, branch.id, clientMessageId)
            ?: throw IllegalStateException("找不到要重试的消息")
        // The history stops before the retried message, so that message is passed separately as
        // the user input.
        val history = repository.loadHistoryBeforeMessage(db, characterId, branch.id, clientMessageId)
        val progress = repository.loadBranchState(db, characterId, branch.id)
        // Every retry gets a new random run id, so retries never share run records.
        val runId = "run-${UUID.randomUUID()}"
        // The run row is committed before Started is emitted, so the announced runId already
        // exists in RunStore.
        db.transaction {
            RunStore.create(
                db,
                StoredRun(runId, characterId, branch.id, clientMessageId, attemptId, "starting", null, 0, "", null, null),
                java.time.Instant.now().toString()
            )
        }
        collector.emit(ChatTurnEvent.Started(clientMessageId, runId, attemptId))
        repository.executeRecordedTurn(
            collector,
            db,
            account,
            characterId,
            character,
            branch,
            progress,
            history,
            user,
            clientMessageId,
            runId,
            attemptId,
            replaceAssistantId = null
        )
    }
}
