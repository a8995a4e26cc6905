/*
 * Turns a finished chat exchange into an update of the branch's relationship, emotion and
 * user-profile state. It loads the branch's current state, gathers recent history and relevant
 * memories, and sends them to the state-derivation endpoint using the session's access token. It
 * checks the returned delta, adds a turn delta computed on the device, and commits the result
 * through commitStateAndSync. When the commit applies, it notifies the optional sync signal.
 * Memory selection embeds the user's message and passes it, with stored memory vectors, to
 * EpisodicSelector.
 */
package com.galvatia.product.android.chat.repo

import com.galvatia.product.android.chat.prompt.EmotionHint
import com.galvatia.product.android.chat.prompt.PromptHistoryMessage
import com.galvatia.product.android.chat.prompt.StoredEpisodicMemory
import com.galvatia.product.android.chat.protocol.EpisodicMemory
import com.galvatia.product.android.chat.protocol.RelevantMemory
import com.galvatia.product.android.chat.protocol.StateDerivationRequestV1
import com.galvatia.product.android.chat.protocol.StateMessage
import com.galvatia.product.android.chat.protocol.validate
import com.galvatia.product.android.chat.retrieval.EpisodicSelector
import com.galvatia.product.android.chat.run.commitStateAndSync
import com.galvatia.product.android.chat.state.RelationshipTurnDelta
import com.galvatia.product.android.chat.storage.ChatDatabase
import com.galvatia.product.android.chat.vector.EmbeddingService
import com.galvatia.product.android.network.ApiClient
import com.galvatia.product.android.session.SessionManager
import com.galvatia.product.android.sync.SyncSignal
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * syncSignal may be null, in which case commits still happen but no change notification is sent.
 */
class ChatRepository(
    private val sessionManager: SessionManager,
    private val apiClient: ApiClient,
    private val syncSignal: SyncSignal? = null,
    private val embeddingService: EmbeddingService,
) {
    /**
     * Returns true when the commit applied or reported the reason "duplicate", so an
     * already-recorded update still counts as handled; any other rejection returns false.
     */
    private suspend fun deriveAndApplyState(
        database: ChatDatabase,
        characterId: String,
        branchId: String,
        runId: String,
        clientMessageId: String,
        userContent: String,
        assistantMessage: ChatMessage,
        stateHistory: List<PromptHistoryMessage>,
    ): Boolean {
        val currentState = loadBranchState(database, characterId, branchId)
        // At most 19 messages are sent: the last 18 history entries plus the new assistant reply,
        // each cut to 4000 characters. For example, 25 history entries become entries 8 to 25 plus
        // the reply.
        val history = stateHistory.takeLast(18).map {
            StateMessage(it.role, it.content.take(4000))
        } + StateMessage("assistant", assistantMessage.content.take(4000))
        // Sends at most 8 memories, each cut to 1200 characters. Every memory is labelled
        // "episodic", even when it came from a semantic row.
        val memories = selectBranchMemories(database, characterId, branchId, userContent)
            .take(8)
            .map {
                RelevantMemory(
                    it.content.take(1200),
                    "episodic",
                    it.timestamp,
                    null,
                    null,
                )
            }
        val request = StateDerivationRequestV1(
            characterId = characterId,
            branchId = branchId,
            eventId = "state-${UUID.randomUUID().toString().replace("-", "")}",
            clientMessageId = clientMessageId,
            assistantMessageId = assistantMessage.messageId,
            userMessage = userContent,
            assistantResponse = assistantMessage.content.take(100000),
            recentMessages = history,
            relevantMemories = memories,
            currentRelationshipState = currentState.relationship,
            currentEmotionState = currentState.emotion,
            currentUserProfile = currentState.userProfile,
            lastStateRevision = currentState.revision,
        )
        val derived = sessionManager.withAccessToken { token ->
            apiClient.execute { stateDerivationCall(token, request) }
        }
        // Only the server's delta is validated here; the local turn delta is merged in after this
        // check.
        validate(derived.stateDelta)
        val result = commitStateAndSync(
            database = database,
            characterId = characterId,
            branchId = branchId,
            delta = derived.stateDelta.withLocalRelationshipTurnDelta(
                relationship = currentState.relationship,
                userContent = userContent,
                assistantContent = assistantMessage.content,
                emotionLabel = currentState.emotion.currentEmotionLabel(),
            ),
            updatedBy = runId,
        )
        // Duplicates do not trigger a sync notification, because only an applied commit does.
        if (result.applied) syncSignal?.notifyChange()
        return result.applied || result.reason == "duplicate"
    }

    /**
     * Builds the turn delta from the branch's current relationship state. It then copies only its
     * "turn_delta" entry into this delta's relationship map, replacing any "turn_delta" the server
     * sent. getValue throws if buildTurnDelta returns no such key.
     */
    private fun com.galvatia.product.android.chat.protocol.StateDeltaV1.withLocalRelationshipTurnDelta(
        relationship: JsonObject,
        userContent: String,
        assistantContent: String,
        emotionLabel: String,
    ): com.galvatia.product.android.chat.protocol.StateDeltaV1 {
        val turnDelta = RelationshipTurnDelta.buildTurnDelta(
            relationshipState = relationship,
            userContent = userContent,
            assistantContent = assistantContent,
            emotionLabel = emotionLabel,
            depthScore = RelationshipTurnDelta.estimateShareDepth(userContent),
            timestampUtc = Instant.now().toString(),
        )
        // Merge into the delta's own relationship section, not the current branch state.
        val merged = this.relationship.toMutableMap()
        merged["turn_delta"] = turnDelta.getValue("turn_delta")
        return copy(relationship = JsonObject(merged))
    }

    /**
     * Returns the trimmed "current" value only when EmotionHint.LABELS contains it. A missing,
     * non-primitive, JSON-null or unknown value yields "neutral".
     */
    private fun JsonObject.currentEmotionLabel(): String {
        val current = (this["current"] as? JsonPrimitive)?.contentOrNull?.trim()
        return if (current != null && current in EmotionHint.LABELS) current else "neutral"
    }

    private suspend fun selectBranchMemories(
        database: ChatDatabase,
        characterId: String,
        branchId: String,
        userContent: String,
    ): List<EpisodicMemory> {
        // Loads every episodic and semantic memory of the branch in id order as candidates;
        // limiting happens later in EpisodicSelector and the caller.
        val candidates = database.query(
            "SELECT id, content, emotion, importance, tags_json, memory_timestamp FROM memories WHERE character_id = ? AND branch_id = ? AND kind IN ('episodic', 'semantic') ORDER BY id ASC",
            arrayOf(characterId, branchId),
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    // Tags are stored as a JSON array; non-string entries are skipped.
                    val tags = Json.parseToJsonElement(cursor.getString(4)) as JsonArray
                    // A null importance defaults to 3.
                    add(
                        StoredEpisodicMemory(
                            cursor.getLong(0),
                            cursor.getString(1),
                            cursor.getString(2),
                            if (cursor.isNull(3)) 3 else cursor.getInt(3),
                            tags.mapNotNull { (it as? JsonPrimitive)?.contentOrNull },
                            cursor.getString(5),
                        )
                    )
                }
            }
        }
        // The query vector is null when the embedding service returns an empty list, and
        // EpisodicSelector receives it as null.
        val vectors = memoryVectors(database, characterId, branchId, candidates)
        val queryVector = embeddingService.embed(listOf(userContent)).firstOrNull()
        return EpisodicSelector.select(
            memories = candidates,
            userMessage = userContent,
            now = Instant.now(),
            memoryVectors = vectors,
            queryVector = queryVector,
        )
    }

}
