/*
 * Reads per-character chat activity and display names from the local ChatDatabase, and runs chat
 * turns as flows whose outcome is recorded through RunStore. send and retry both gather the same
 * inputs for executeRecordedTurn: the character row, its branch, the latest applied branch state
 * and the prompt history for that branch. They differ only in where the message comes from and in
 * the ids they pass. Every method opens the database through database() and does its work on the
 * IO dispatcher.
 */
package com.galvatia.product.android.chat.repo

import com.galvatia.product.android.chat.media.PreparedImage
import com.galvatia.product.android.chat.prompt.PromptHistoryMessage
import com.galvatia.product.android.chat.protocol.Stimulus
import com.galvatia.product.android.chat.run.localRunOutcome
import com.galvatia.product.android.chat.run.RunStore
import com.galvatia.product.android.chat.storage.ChatDatabase
import com.galvatia.product.android.network.ApiException
import com.galvatia.product.android.network.NetworkFailure

import java.time.Instant
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

class ChatRepository {
    /**
     * Walks characters in ascending id order and drops any whose branch fails to load, because
     * runCatching turns that exception into null. It then keeps only characters with at least one
     * user or assistant timestamp on that branch. An empty characters table yields an empty list.
     */
    suspend fun activitySnapshot(): List<LocalActivity> = withContext(Dispatchers.IO) {
        val (database, _) = database()
        var activity: List<LocalActivity> = database.query("SELECT id FROM characters ORDER BY id ASC").use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(cursor.getString(0))
                }
            }
        }.mapNotNull { characterId ->
            val branch = runCatching { loadBranch(database, characterId) }.getOrNull()
            if (branch == null) {
                null
            } else {
                LocalActivity(
                    characterId = characterId,
                    branchId = branch.id,
                    lastUserAt = lastAt(database, characterId, branch, "user"),
                    lastTapestryAt = lastAt(database, characterId, branch, "assistant"),
                )
            }
        }.filter { it.lastUserAt != null || it.lastTapestryAt != null }
        activity
    }

    /**
     * Returns the timestamp of the newest message for the role on this branch, or null if there is
     * none. Newest means highest local_id, not latest timestamp text.
     */
    private fun lastAt(database: ChatDatabase, characterId: String, branch: BranchRow, role: String): String? =
        database.query(
            "SELECT timestamp FROM messages WHERE character_id=? AND branch_id=? AND role=? ORDER BY local_id DESC LIMIT 1",
            arrayOf(characterId, branch.id, role),
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }

    /**
     * Returns null when no character has this id.
     */
    suspend fun displayName(characterId: String): String? = withContext(Dispatchers.IO) {
        val (database, _) = database()
        database.query(
            "SELECT display_name FROM characters WHERE id = ? LIMIT 1",
            arrayOf(characterId),
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
    }

    private fun send(
        characterId: String,
        text: String,
        images: List<PreparedImage>,
        webSearch: Boolean = false,
    ): Flow<ChatTurnEvent> = flow {
        val (database, userId) = database()
        val branch = loadBranch(database, characterId)
        executeRecordedTurn(
            database = database, userId = userId,
            characterId = characterId, character = loadCharacter(database, characterId),
            branch = branch,
            state = RunStore.latestAppliedBranchState(database, characterId),
            history = promptHistory(database, characterId, branch.id),
            userMessage = text, clientMessageId = java.util.UUID.randomUUID().toString(),
            runId = java.util.UUID.randomUUID().toString(), attemptId = 1, webSearch = webSearch,
        )
    }.flowOn(Dispatchers.IO)

    /**
     * Reloads branch, state and history when the flow is collected, so the retry sees the current
     * database rather than the one the first attempt saw. It reuses the stored message text and
     * web-search flag but starts a new run id.
     */
    fun retry(characterId: String, clientMessageId: String, attemptId: Int): Flow<ChatTurnEvent> = flow {
        val (database, userId) = database()
        // error throws IllegalStateException inside the flow when no run was stored for this
        // clientMessageId, so the collector gets the failure.
        val row = RunStore.findByClientMessageId(database, clientMessageId) ?: error("RUN_MISSING")
        val branch = loadBranch(database, characterId)
        executeRecordedTurn(
            database = database, userId = userId,
            characterId = characterId, character = loadCharacter(database, characterId),
            branch = branch, state = RunStore.latestAppliedBranchState(database, characterId),
            history = promptHistory(database, characterId, branch.id),
            userMessage = row.userMessage, clientMessageId = clientMessageId,
            runId = java.util.UUID.randomUUID().toString(),
            attemptId = attemptId, webSearch = row.webSearchAllowed,
        )
    }.flowOn(Dispatchers.IO)

    private suspend fun FlowCollector<ChatTurnEvent>.executeRecordedTurn(
        database: ChatDatabase, userId: String, characterId: String, character: CharacterRow,
        branch: BranchRow, state: BranchStateRow, history: List<PromptHistoryMessage>,
        userMessage: String, clientMessageId: String, runId: String, attemptId: Int,
        webSearch: Boolean, stimulus: Stimulus? = null,
    ) {
        try {
            runTurn(database, userId, characterId, character, branch, state, history, userMessage, clientMessageId, runId, attemptId, webSearch, stimulus)
        } catch (error: Exception) {
            // Records the run's final status before the error propagates.
            val row = RunStore.get(database, runId)
            // If the run already saved an assistant message, localRunOutcome decides the status.
            // Its flags come from stateStatus, and a blank userMessage counts as applied: blank
            // text with "cloud_completed" sets both flags true. Otherwise the error type decides.
            // A NetworkFailure gives ("interrupted", "RUN_STREAM_INTERRUPTED"), an ApiException
            // gives "failed" with its own code, and anything else gives "failed" with the
            // interrupted code.
            val (status, code) = if (row?.assistantMessageId != null) localRunOutcome(true, userMessage.isBlank() || row.stateStatus in setOf("applied", "applied_cloud_completed"), row.stateStatus == "applied_cloud_completed" || (userMessage.isBlank() && row.stateStatus == "cloud_completed"), null) else when (error) {
                is CancellationException, is NetworkFailure -> "interrupted" to "RUN_STREAM_INTERRUPTED"
                is ApiException -> "failed" to error.error.code
                else -> "failed" to "RUN_STREAM_INTERRUPTED"
            }
            RunStore.finish(database, runId, status, code, Instant.now().toString())
            // Rethrowing keeps cancellation and errors reaching the collector. Swallowing a
            // CancellationException here would break coroutine cancellation.
            throw error
        }
    }

}
