/*
 * Reads one character's chat context from a per-user chat database and writes assistant replies
 * back to it. database() works out the current user from the session and opens that user's
 * database, and each loader takes that database as its first argument. The loaders return the
 * character's settings and skill files, one branch, its branch state and the recent turns, while
 * memoryVectors keeps stored embeddings in step with memory text. persistAssistant commits a reply
 * and then signals sync, so both happen in that order.
 */
package com.galvatia.product.android.chat.repo

import com.galvatia.product.android.chat.prompt.PromptHistoryMessage
import com.galvatia.product.android.chat.prompt.StoredEpisodicMemory
import com.galvatia.product.android.chat.run.commitAssistant
import com.galvatia.product.android.chat.storage.ChatDatabase
import com.galvatia.product.android.chat.storage.ChatDatabaseProvider
import com.galvatia.product.android.chat.vector.EmbeddingService
import com.galvatia.product.android.chat.vector.VectorStore
import com.galvatia.product.android.session.SessionManager
import com.galvatia.product.android.session.SessionState
import com.galvatia.product.android.sync.SyncSignal
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * syncSignal may be null, in which case assistant commits are stored with no change notification.
 */
class ChatRepository(
    private val databases: ChatDatabaseProvider,
    private val sessionManager: SessionManager,
    private val syncSignal: SyncSignal? = null,
    private val embeddingService: EmbeddingService,
) {
    /**
     * Fails when the character row is absent, and a null settings column becomes an empty JSON
     * object.
     */
    private fun loadCharacter(database: ChatDatabase, characterId: String): CharacterRow {
        val row = database.query(
            "SELECT display_name, settings_json FROM characters WHERE id = ? LIMIT 1",
            arrayOf(characterId),
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) to cursor.getString(1) else null
        } ?: error("本机没有这个角色")
        val skills = mutableMapOf<String, String?>()
        database.query(
            "SELECT path, content FROM skill_files WHERE character_id = ? ORDER BY path ASC",
            arrayOf(characterId),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // Skill paths arrive in ascending order, so the map keeps that order, and a
                // repeated path keeps the content from its last row.
                skills[cursor.getString(0)] = cursor.getString(1)
            }
        }
        return CharacterRow(row.first!!, row.second ?: "{}", skills)
    }

    /**
     * Rows sort by active descending, then branch_num ascending, so with no active branch the
     * lowest-numbered branch is returned. Fails when the character has no branches at all.
     */
    private fun loadBranch(database: ChatDatabase, characterId: String): BranchRow =
        database.query(
            "SELECT id, title FROM branches WHERE character_id = ? ORDER BY active DESC, branch_num ASC LIMIT 1",
            arrayOf(characterId),
        ).use { cursor ->
            if (cursor.moveToFirst()) BranchRow(cursor.getString(0), cursor.getString(1))
            else error("这个角色还没有对话分支")
        }

    /**
     * Scoped to the character, so an id belonging to another character's branch yields null rather
     * than an error.
     */
    private fun loadBranchById(
        database: ChatDatabase,
        characterId: String,
        branchId: String,
    ): BranchRow? =
        database.query(
            "SELECT id, title FROM branches WHERE character_id = ? AND id = ? LIMIT 1",
            arrayOf(characterId, branchId),
        ).use { cursor ->
            if (cursor.moveToFirst()) BranchRow(cursor.getString(0), cursor.getString(1)) else null
        }

    /**
     * With no stored row, returns defaults: a STRANGER stage object, two empty objects, revision 0
     * and an empty notes array.
     */
    private fun loadBranchState(
        database: ChatDatabase,
        characterId: String,
        branchId: String,
    ): BranchStateRow =
        database.query(
            "SELECT user_profile_json, relationship_json, emotion_json, d7_revision, custom_notes_json FROM branch_state WHERE character_id = ? AND branch_id = ? LIMIT 1",
            arrayOf(characterId, branchId),
        ).use { cursor ->
            if (!cursor.moveToFirst()) {
                // No stored state yet: relationship starts as a stranger, everything else empty.
                BranchStateRow(
                    Json.parseToJsonElement("""{"stage":"STRANGER"}""").jsonObject,
                    JsonObject(emptyMap()),
                    JsonObject(emptyMap()),
                    0L,
                    JsonArray(emptyList()),
                )
            } else {
                // Object columns go through jsonObjectOrEmpty, so a null or malformed value
                // becomes an empty object, but the notes column is parsed strictly and must be a
                // JSON array.
                BranchStateRow(
                    jsonObjectOrEmpty(cursor.getString(1)),
                    jsonObjectOrEmpty(cursor.getString(2)),
                    jsonObjectOrEmpty(cursor.getString(0)),
                    cursor.getLong(3),
                    Json.parseToJsonElement(cursor.getString(4)) as JsonArray,
                )
            }
        }

    private fun loadHistory(
        database: ChatDatabase,
        characterId: String,
        branchId: String,
        excludeMessageId: String? = null,
    ): List<PromptHistoryMessage> {
        // The exclusion placeholder sits before LIMIT, so the limit value always stays the last
        // bound argument.
        val exclusion = if (excludeMessageId != null) " AND message_id <> ?" else ""
        val args = if (excludeMessageId != null) arrayOf(characterId, branchId, excludeMessageId, "40")
        else arrayOf(characterId, branchId, "40")
        // Rows are read newest first under the limit and then reversed, giving the latest 40 rows
        // oldest first. Roles other than user and assistant are dropped after the limit, so 40
        // rows holding 5 system rows yield 35 messages.
        return buildList {
            database.query(
                "SELECT role, content FROM messages WHERE character_id = ? AND branch_id = ?$exclusion ORDER BY local_id DESC LIMIT ?",
                args,
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    val role = cursor.getString(0)
                    if (role == "user" || role == "assistant") {
                        add(PromptHistoryMessage(role, cursor.getString(1)))
                    }
                }
            }
        }.asReversed()
    }

    // Embeds memories whose stored vector document is absent or out of date, then returns all stored vectors by memory id.
    private suspend fun memoryVectors(
        database: ChatDatabase,
        characterId: String,
        branchId: String,
        memories: List<StoredEpisodicMemory>,
    ): Map<Long, FloatArray> {
        // An empty list returns at once without opening the vector store.
        if (memories.isEmpty()) return emptyMap()
        val store = VectorStore(database)
        val existing = store.documents(characterId, branchId, "memories").associateBy { it.sourceId }
        // A memory is re-embedded when no document has its id or when the stored text differs from
        // its current content.
        val missing = memories.filter { memory -> existing[memory.id.toString()]?.content != memory.content }
        if (missing.isNotEmpty()) {
            val vectors = embeddingService.embed(missing.map { it.content })
            // When the service returns a different number of vectors, nothing is written, and
            // those memories keep stale vectors or none.
            if (vectors.size == missing.size) {
                store.put(
                    characterId,
                    branchId,
                    "memories",
                    missing.mapIndexed { index, memory ->
                        VectorStore.Document(memory.id.toString(), memory.content, vectors[index])
                    },
                    Instant.now().toString(),
                )
            }
        }
        // Re-reads the store so newly written vectors are included, and documents whose source id
        // is not a Long are skipped.
        return store.documents(characterId, branchId, "memories").mapNotNull { document ->
            document.sourceId.toLongOrNull()?.let { it to document.vector }
        }.toMap()
    }

    /**
     * Matches only user-role rows, so an assistant message with that id yields null.
     */
    private fun loadUserMessage(
        database: ChatDatabase,
        characterId: String,
        branchId: String,
        messageId: String,
    ): String? =
        database.query(
            "SELECT content FROM messages WHERE character_id = ? AND branch_id = ? AND message_id = ? AND role = 'user' LIMIT 1",
            arrayOf(characterId, branchId, messageId),
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }

    private fun persistAssistant(
        database: ChatDatabase,
        characterId: String,
        branchId: String,
        turnId: String,
        message: ChatMessage,
        origin: String = "user",
    ) {
        commitAssistant(
            database,
            characterId,
            branchId,
            turnId,
            message,
            origin,
        )
        // Runs only after commitAssistant returns, so a commit that throws sends no signal.
        syncSignal?.notifyChange()
    }

    /**
     * A null input becomes an empty object, and so does text that fails to parse or is not a JSON
     * object.
     */
    private fun jsonObjectOrEmpty(raw: String?): JsonObject =
        runCatching { Json.parseToJsonElement(raw ?: "{}").jsonObject }.getOrElse { JsonObject(emptyMap()) }

    private suspend fun database(): Pair<ChatDatabase, String> {
        // Prefers the identity of an active session state, falls back to sessionManager.identity,
        // and fails when neither is present.
        val userId = (sessionManager.state.value as? SessionState.Active)?.identity?.userId
            ?: (sessionManager.identity ?: error("请先登录")).userId
        return databases.open(userId) to userId
    }

    private data class BranchRow(val id: String, val title: String)
}
