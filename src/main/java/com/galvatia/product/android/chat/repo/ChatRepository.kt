/*
 * The chat repository over the signed-in user's encrypted chat database, the control-plane API and
 * the run stream. Each section below keeps the description of its part.
 */
package com.galvatia.product.android.chat.repo

import com.galvatia.product.android.chat.character.CharacterDraftCompiler
import com.galvatia.product.android.chat.character.CharacterDraftDto
import com.galvatia.product.android.chat.character.CharacterDraftParser
import com.galvatia.product.android.chat.character.CharacterDraftRequestDto
import com.galvatia.product.android.chat.character.CharacterDraftResponseDto
import com.galvatia.product.android.chat.character.mergedWith
import com.galvatia.product.android.chat.media.ChatImageRef
import com.galvatia.product.android.chat.media.PreparedImage
import com.galvatia.product.android.chat.net.ChatStreamClient
import com.galvatia.product.android.chat.pipeline.TurnPreparer
import com.galvatia.product.android.chat.prompt.EmotionHint
import com.galvatia.product.android.chat.prompt.PromptAssembler
import com.galvatia.product.android.chat.prompt.PromptHistoryMessage
import com.galvatia.product.android.chat.prompt.StoredEpisodicMemory
import com.galvatia.product.android.chat.protocol.EpisodicMemory
import com.galvatia.product.android.chat.protocol.InferenceSnapshotV1
import com.galvatia.product.android.chat.protocol.RelevantMemory
import com.galvatia.product.android.chat.protocol.RunAcceptedV1
import com.galvatia.product.android.chat.protocol.SearchRequestV1
import com.galvatia.product.android.chat.protocol.SearchResponseV1
import com.galvatia.product.android.chat.protocol.SnapshotMessage
import com.galvatia.product.android.chat.protocol.SseEvent
import com.galvatia.product.android.chat.protocol.StateDeltaV1
import com.galvatia.product.android.chat.protocol.StateDerivationRequestV1
import com.galvatia.product.android.chat.protocol.StateDerivationResponseV1
import com.galvatia.product.android.chat.protocol.StateMessage
import com.galvatia.product.android.chat.protocol.Stimulus
import com.galvatia.product.android.chat.protocol.VisionPlanRequestV1
import com.galvatia.product.android.chat.protocol.VisionPlanResponseV1
import com.galvatia.product.android.chat.protocol.VisionRequestV1
import com.galvatia.product.android.chat.protocol.VisionResponseV1
import com.galvatia.product.android.chat.protocol.validate
import com.galvatia.product.android.chat.retrieval.EpisodicSelector
import com.galvatia.product.android.chat.retrieval.SkillModuleLoader
import com.galvatia.product.android.chat.retrieval.WebQuery
import com.galvatia.product.android.chat.run.BranchStateKey
import com.galvatia.product.android.chat.run.BranchStateQueue
import com.galvatia.product.android.chat.run.RunStore
import com.galvatia.product.android.chat.run.StoredRun
import com.galvatia.product.android.chat.run.commitAssistant
import com.galvatia.product.android.chat.run.commitStateAndSync
import com.galvatia.product.android.chat.run.localRunOutcome
import com.galvatia.product.android.chat.state.RelationshipTurnDelta
import com.galvatia.product.android.chat.storage.ChatDatabase
import com.galvatia.product.android.chat.storage.ChatDatabaseProvider
import com.galvatia.product.android.chat.vector.EmbeddingService
import com.galvatia.product.android.chat.vector.VectorStore
import com.galvatia.product.android.network.ApiClient
import com.galvatia.product.android.network.ApiException
import com.galvatia.product.android.network.NetworkFailure
import com.galvatia.product.android.network.ProtocolFailure
import com.galvatia.product.android.session.SessionManager
import com.galvatia.product.android.session.SessionState
import com.galvatia.product.android.sync.SyncSignal
import com.galvatia.product.android.sync.SyncStore
import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import java.time.Year
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlin.io.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import retrofit2.Response

/**
 * syncSignal may be null, in which case writes still enqueue sync entries but nothing is notified.
 */
class ChatRepository(
    chatDatabaseProvider: ChatDatabaseProvider,
    internal val sessionManager: SessionManager,
    internal val apiClient: ApiClient,
    private val streamClient: ChatStreamClient,
    internal val syncSignal: SyncSignal? = null,
    internal val clock: () -> Long = { System.currentTimeMillis() }
) {
    private val databases = chatDatabaseProvider

    /*
     * Serves chat data from a local database: characters, recent conversations and each character's
     * branches, plus branch switching and renaming. Reads run on the IO dispatcher and turn cursor
     * rows into model objects. Each write runs in one transaction that changes the branch rows and
     * enqueues a matching SyncStore entry, so the local change and its pending sync commit or roll
     * back together. After the commit, the optional sync signal is notified so queued work can be
     * picked up.
     */

    /**
     * Maps a user id to the clock time, in ms, before which derivation is skipped for that user.
     */
    private val statePausedUntil = ConcurrentHashMap<String, Long>()
    private val stateQueue = BranchStateQueue()
    private val turnPreparer = TurnPreparer(apiClient, sessionManager)
    private val embeddingService = EmbeddingService(apiClient, sessionManager)
    // Run ids whose state derivation has not settled yet: runs whose state is still being applied
    // in this process, never finalized after a restart.
    // A key-set view backed by a ConcurrentHashMap, so coroutines on different threads can add and
    // remove keys without extra locking.
    private val liveStateRuns: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

    // Prefers the identity from an Active session state. For any other state, or when that
    // identity is missing, it falls back to the manager's own identity, and returns null when
    // neither has one.
    fun currentUserId(): String? =
        (sessionManager.state.value as? SessionState.Active)?.identity?.userId
            ?: sessionManager.identity?.userId

    suspend fun characters(): List<ChatCharacter> = withContext(Dispatchers.IO) {
        database().first.query(
            "SELECT id, display_name FROM characters ORDER BY created_at ASC"
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(ChatCharacter(cursor.getString(0), cursor.getString(1)))
                }
            }
        }
    }

    suspend fun recentConversations(): List<RecentConversation> = withContext(Dispatchers.IO) {
        loadRecentConversations(database().first)
    }

    suspend fun branches(characterId: String): List<ChatBranch> = withContext(Dispatchers.IO) {
        // The correlated subquery counts messages matching both the character and the branch, so a
        // branch with no messages reports 0. characterId is bound twice, once for each
        // placeholder.
        database().first.query(
            "SELECT b.id,b.branch_num,b.title,b.active,(SELECT COUNT(*) FROM messages m WHERE m.character_id=? AND m.branch_id=b.id) FROM branches b WHERE b.character_id=? ORDER BY b.branch_num ASC",
            arrayOf(characterId, characterId)
        ).use { cursor ->
            buildList {
                // The active column is an integer flag, and only the value 1 maps to true.
                while (cursor.moveToNext()) add(
                    ChatBranch(cursor.getString(0), characterId, cursor.getInt(1), cursor.getString(2), cursor.getInt(3) == 1, cursor.getInt(4))
                )
            }
        }
    }

    suspend fun switchBranch(characterId: String, branchId: String) {
        withContext(Dispatchers.IO) {
            val db = database().first
            // The existence check, clearing every branch of the character and activating the
            // chosen one all share one transaction. If the branch is missing, the error aborts it
            // before any row changes; otherwise only the chosen branch is left active.
            db.transaction {
                db.query("SELECT 1 FROM branches WHERE id=? AND character_id=? LIMIT 1", arrayOf(branchId, characterId)).use { cursor ->
                    if (!cursor.moveToFirst()) error("找不到这个分支")
                }
                db.exec("UPDATE branches SET active=0 WHERE character_id=?", arrayOf(characterId))
                db.exec("UPDATE branches SET active=1,updated_at=? WHERE id=?", arrayOf(Instant.now().toString(), branchId))
                SyncStore.enqueueBranchActivation(db, characterId, branchId)
            }
            // This runs only after the transaction block returns, so a failed switch never
            // signals.
            syncSignal?.notifyChange()
        }
    }

    /*
     * Renames a branch. The title is trimmed and length-checked, then the title update and the sync
     * enqueue run in one database transaction, and after that the sync signal is notified.
     */
    suspend fun renameBranch(characterId: String, branchId: String, title: String) {
        withContext(Dispatchers.IO) {
            val clean = title.trim()
            require(clean.length in 1..256) { "分支名称需要在 1–256 字之间" }
            val database = database().first
            database.transaction { database.updateBranchTitle(branchId, characterId, clean) }
            // Notification runs only after the transaction block returns, and it is skipped when no
            // sync signal is set.
            syncSignal?.notifyChange()
        }
    }

    private fun ChatDatabase.updateBranchTitle(
        branchId: String,
        characterId: String,
        title: String,
    ) {
        val num = query("SELECT branch_num FROM branches WHERE id=? AND character_id=? LIMIT 1", arrayOf(branchId, characterId)).use { cursor ->
            if (cursor.moveToFirst()) cursor.getInt(0) else throw IllegalStateException("找不到这个分支")
        }
        // Only branches with branch_num above 1 can be renamed.
        check(num > 1) { "主分支不能重命名" }
        exec("UPDATE branches SET title=?,updated_at=? WHERE id=?", arrayOf(title, Instant.now().toString(), branchId))
        // The sync enqueue shares the transaction with the title update.
        SyncStore.enqueueBranch(this, characterId, branchId)
    }

    private companion object {
        const val FIRST_ATTEMPT_ID = 1
        const val CHECKPOINT_INTERVAL_MS = 250L
        const val CHECKPOINT_TEXT_CHARS = 1024
        const val MAX_ATTEMPT_ID = 1000
        const val MAX_HISTORY = 40
        const val MAX_REPLAY_ATTEMPTS = 3
        const val MAX_USER_MESSAGE = 20000
        const val PAGE_SIZE = 200
        /**
         * 5 × 60,000 = 300,000 ms: after a STATE_DERIVATION_UNAVAILABLE error, no derivation is
         * attempted for that user for this long.
         */
        const val STATE_PAUSE_MILLIS = 300000L

        const val KIND_MEMORIES = "memories"

        const val FALLBACK_VISION_NEED = "全面描述图片内容（主体、场景、风格、文字如有）"

        // Server error codes meaning the run's stream buffer can no longer be replayed.
        val BUFFER_GONE_CODES: Set<String> = setOf("RUN_BUFFER_EXPIRED", "RUN_BUFFER_UNAVAILABLE")
    }

    /*
     * Builds chat-related backend requests, each authorized by a token string. The two private helpers
     * prepare vision calls for the slow API and hand back the raw Retrofit response: one
     * base64-encodes a prepared JPEG and the other trims prompt history. cancelRun checks a run id,
     * gets a token through SessionManager, runs the cancel call and verifies the reply.
     */

    /**
     * The JPEG bytes are sent as standard base64 text, which is about a third larger than the raw
     * image.
     */
    private suspend fun requestImageAnalysis(
        authorization: String,
        image: PreparedImage,
        visionNeed: String,
    ): Response<VisionResponseV1> =
        apiClient.slowApi.analyzeImage(
            authorization,
            VisionRequestV1(
                imageBase64 = Base64.getEncoder().encodeToString(image.jpeg),
                visionNeed = visionNeed,
            ),
        )

    /**
     * Only the last eight history messages are sent, with each content cut to 20,000 characters.
     * For example, twelve messages send messages five through twelve.
     */
    private suspend fun requestVisionPlan(
        authorization: String,
        characterName: String,
        userMessage: String,
        history: List<PromptHistoryMessage>,
    ): Response<VisionPlanResponseV1> =
        apiClient.slowApi.visionPlan(
            authorization,
            VisionPlanRequestV1(
                characterName = characterName.take(256),
                userMessage = userMessage,
                recentHistory = history.takeLast(8).map {
                    SnapshotMessage(
                        role = it.role,
                        content = it.content.take(20_000),
                    )
                },
            ),
        )
    suspend fun cancelRun(runId: String) {
        // Run ids go into the request path, so only plain token characters are accepted.
        require(Regex("^[A-Za-z0-9._:-]{1,128}$").matches(runId))
        val response = sessionManager.withAccessToken { authorization ->
            apiClient.execute { apiClient.api.cancelRun(authorization, runId) }
        }
        // The reply must echo the same run id and the exact status "cancel_requested". Any other
        // status raises ProtocolFailure.
        if (response.runId != runId || response.status != "cancel_requested") {
            throw ProtocolFailure("unexpected cancel response")
        }
    }


    /*
     * Stores chat characters and their branches in a local database and keeps sync entries in step
     * with every write. Each write method runs on Dispatchers.IO and gets the database through
     * database(). It then does all its SQL and the matching SyncStore calls inside one
     * database.transaction block. Only after that block returns does it call
     * syncSignal.notifyChange(). Branch activation is kept exclusive: createBranch inserts its own
     * branch inactive, then clears the other active flags and activates it, and deleteBranch passes
     * activation on when the active branch is removed. createCharacter writes skill_files that
     * characterDraft reads back, and fillDraft is the only method that makes a request, done under
     * the session's access token.
     */


    /**
     * Returns the id of the branch that became active, or null when the deleted branch was not
     * active or no branch remains. Checks that fail call error(), which throws
     * IllegalStateException out of the transaction block, so notifyChange is then skipped.
     */
    suspend fun deleteBranch(characterId: String, branchId: String): String? = withContext(Dispatchers.IO) {
        val (database, _) = database()
        val nextActiveId = database.transaction {
            val row = database.query(
                "SELECT branch_num,active FROM branches WHERE id=? AND character_id=? LIMIT 1",
                arrayOf(branchId, characterId),
            ).use { cursor ->
                if (!cursor.moveToFirst()) error("找不到这个分支")
                // Pairs branch_num with the active flag read as a boolean, where 1 means active.
                cursor.getInt(0) to (cursor.getInt(1) == 1)
            }
            // Number 1 is the branch createCharacter makes for every character, so this keeps each
            // character's first branch; numbers 0 or below are refused as well.
            if (row.first <= 1) error("主分支不能删除")
            val hasChild = database.query(
                "SELECT 1 FROM branches WHERE character_id=? AND parent_branch_id=? LIMIT 1",
                arrayOf(characterId, branchId),
            ).use { it.moveToFirst() }
            // Refusing while children exist means no branch is left pointing at a deleted
            // parent_branch_id.
            if (hasChild) error("先删除这个分支的子分支")
            // Rows keyed to the branch are removed before the branch row itself, so nothing
            // remains under a branch id that no longer exists.
            database.exec("DELETE FROM messages WHERE character_id=? AND branch_id=?", arrayOf(characterId, branchId))
            database.exec("DELETE FROM branch_state WHERE character_id=? AND branch_id=?", arrayOf(characterId, branchId))
            database.exec("DELETE FROM memories WHERE character_id=? AND branch_id=?", arrayOf(characterId, branchId))
            database.exec("DELETE FROM branches WHERE id=? AND character_id=?", arrayOf(branchId, characterId))
            // Called inside the same transaction block as the deletes.
            SyncStore.enqueueBranchDelete(database, characterId, branchId)
            // A deleted active branch hands activation to the lowest-numbered remaining branch.
            val fallback = if (row.second) {
                database.query(
                    "SELECT id FROM branches WHERE character_id=? ORDER BY branch_num ASC LIMIT 1",
                    arrayOf(characterId),
                ).use { if (it.moveToFirst()) it.getString(0) else null }
            } else null
            // Example: deleting active branch 3 while branches 1 and 2 remain activates branch 1
            // and queues its activation.
            if (fallback != null) {
                database.exec("UPDATE branches SET active=1 WHERE id=?", arrayOf(fallback))
                SyncStore.enqueueBranchActivation(database, characterId, fallback)
            }
            fallback
        }
        // Runs only after the transaction block has returned normally.
        syncSignal?.notifyChange()
        nextActiveId
    }

    /*
     * Runs the whole fork in one database transaction: it picks a parent branch, copies that parent's
     * rows into the new branch with INSERT ... SELECT, and then moves the active flag to the new
     * branch. Each copied record is queued with SyncStore inside the same transaction. The sync signal
     * fires only after the transaction block returns.
     */
    /** Forks the character's active (or first) branch into a new branch, copies its state, memories and messages, and makes it active. */
    suspend fun createBranch(
        characterId: String,
        title: String,
    ): ChatBranch = withContext(Dispatchers.IO) {
        // Blank or whitespace-only titles fall back to a fixed default, and longer titles are cut to
        // 256 characters.
        val normalizedTitle = title.trim().ifEmpty { "新分支" }.take(256)
        val (database) = database()
        database.transaction {
            // The active branch sorts first; if none is active, the lowest branch_num wins. A
            // character with no branches throws inside the transaction.
            val parentId = database.query(
                "SELECT id FROM branches WHERE character_id=? ORDER BY active DESC,branch_num ASC LIMIT 1",
                arrayOf(characterId),
            ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else error("这个角色还没有对话分支") }
            // The next number is the highest existing one plus one, so branches 1, 2 and 4 give 5.
            // Gaps are never reused.
            val branchNum = database.query("SELECT COALESCE(MAX(branch_num),0)+1 FROM branches WHERE character_id=?", arrayOf(characterId)).use { cursor -> cursor.moveToFirst(); cursor.getInt(0) }
            val branchId = "branch-${UUID.randomUUID()}"
            val now = Instant.now().toString()
            // The new row starts inactive with parent_branch_id set to the parent. It is activated
            // further down.
            database.exec("INSERT INTO branches(id,character_id,branch_num,title,parent_branch_id,forked_from_message_id,cleared_message_count,active,created_at,updated_at) SELECT ?,character_id,?,?,id,NULL,0,0,?,? FROM branches WHERE id=? AND character_id=?", arrayOf(branchId, branchNum, normalizedTitle, now, now, parentId, characterId))
            // Profile, relationship, notes and emotion are inherited, but the revision restarts at 0
            // with no committed delta ids. If the parent has no state row, none is created.
            database.exec("INSERT INTO branch_state(character_id,branch_id,user_profile_json,relationship_json,custom_notes_json,emotion_json,d7_revision,committed_delta_ids_json,updated_at) SELECT character_id,?,user_profile_json,relationship_json,custom_notes_json,emotion_json,0,'[]',? FROM branch_state WHERE character_id=? AND branch_id=?", arrayOf(branchId, now, characterId, parentId))
            database.exec("INSERT INTO memories(character_id,branch_id,kind,content,emotion,importance,tags_json,memory_timestamp,created_at) SELECT character_id,?,kind,content,emotion,importance,tags_json,memory_timestamp,created_at FROM memories WHERE character_id=? AND branch_id=?", arrayOf(branchId, characterId, parentId))
            // The copies keep their message_id and are inserted in the parent's local_id order.
            database.exec("INSERT INTO messages(character_id,branch_id,message_id,turn_id,role,content,display_content,timestamp,origin,channel,images_json) SELECT character_id,?,message_id,turn_id,role,content,display_content,timestamp,origin,channel,images_json FROM messages WHERE character_id=? AND branch_id=? ORDER BY local_id", arrayOf(branchId, characterId, parentId))
            // All branches are cleared before the new one is set. Swapping these two statements would
            // leave no branch active.
            database.exec("UPDATE branches SET active=0 WHERE character_id=?", arrayOf(characterId))
            database.exec("UPDATE branches SET active=1 WHERE id=?", arrayOf(branchId))
            SyncStore.enqueueBranch(database, characterId, branchId)
            SyncStore.enqueueStateSnapshot(database, characterId, branchId)
            // The copied rows are read back from the new branch so each one can be queued for sync.
            database.query(
                "SELECT message_id,turn_id,role,content,display_content,timestamp,origin,channel,images_json FROM messages WHERE character_id=? AND branch_id=? ORDER BY local_id",
                arrayOf(characterId, branchId),
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    // Number of attached images; malformed JSON counts as none.
                    val images = cursor.getString(8)?.let { text ->
                        runCatching { Json.parseToJsonElement(text).jsonArray.size }.getOrDefault(0)
                    } ?: 0
                    // The image count comes from images_json, so a value of '["a","b"]' gives 2.
                    SyncStore.enqueueMessage(
                        database, characterId, branchId,
                        cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                        cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7), images,
                    )
                }
            }
            // Activation is queued after the branch, its state and its messages.
            SyncStore.enqueueBranchActivation(database, characterId, branchId)
            // The returned count reflects the rows actually copied.
            val messageCount = database.query("SELECT COUNT(*) FROM messages WHERE character_id=? AND branch_id=?", arrayOf(characterId, branchId)).use { cursor -> cursor.moveToFirst(); cursor.getInt(0) }
            ChatBranch(branchId, characterId, branchNum, normalizedTitle, true, messageCount)
        }.also { syncSignal?.notifyChange() }
    }

    suspend fun fillDraft(draft: CharacterDraftDto): CharacterDraftDto = withContext(Dispatchers.IO) {
        // executeCharacterDraft runs inside withAccessToken, which supplies the session token for
        // the request.
        val filled = sessionManager.withAccessToken { token -> executeCharacterDraft(token, draft) }
        // Both the protocol tag and the operation must match, or the response is rejected before
        // anything is merged.
        if (filled.protocolVersion != "d7.v1" || filled.operation != "fill") {
            throw ProtocolFailure("unexpected character draft response")
        }
        // The returned fields are combined with the caller's draft through mergedWith, not
        // returned on their own.
        draft.mergedWith(filled.result)
    }

    suspend fun createCharacter(
        draft: CharacterDraftDto,
    ): ChatCharacter {
        // Compiling happens before the switch to the IO dispatcher, so a draft that fails to
        // compile throws before any database work.
        val compiled = CharacterDraftCompiler.compile(draft)
        return withContext(Dispatchers.IO) {
            val (database, _) = database()
            val now = Instant.now().toString()
            val branchId = "branch-${UUID.randomUUID().toString().take(8)}"
            database.transaction {
                // Every new character starts with fixed settings JSON: relationship mode off,
                // relaxed persona, and automatic length and action. Its revision starts at "1".
                database.exec(
                    "INSERT INTO characters(id, display_name, settings_json, created_at, revision, updated_at) VALUES (?,?,?,?,?,?)",
                    arrayOf(
                        compiled.id,
                        compiled.displayName,
                        """{"relationship_mode":"off","persona_mode":"relaxed","response_style":{"length":"auto","action":"auto"}}""",
                        now,
                        "1",
                        now,
                    ),
                )
                // Writes one row per compiled skill file, and characterDraft later reads exactly
                // these rows back by path.
                compiled.skillFiles.forEach { (path, content) ->
                    database.exec(
                        "INSERT INTO skill_files(character_id, path, content) VALUES (?,?,?)",
                        arrayOf(compiled.id, path, content),
                    )
                }
                SyncStore.enqueueCharacterCreate(database, compiled.id)
                // The first branch is number 1 and active, and deleteBranch's branch_num check
                // keeps it from being deleted.
                database.exec(
                    "INSERT INTO branches(id, character_id, branch_num, title, parent_branch_id, forked_from_message_id, cleared_message_count, active, created_at, updated_at) VALUES (?,?,?,?,?,?,?,?,?,?)",
                    arrayOf(branchId, compiled.id, "1", "主分支", null, null, "0", "1", now, now),
                )
                SyncStore.enqueueBranch(database, compiled.id, branchId)
                database.exec(
                    "INSERT INTO branch_state(character_id, branch_id, user_profile_json, relationship_json, custom_notes_json, emotion_json, d7_revision, committed_delta_ids_json, updated_at) VALUES (?,?,?,?,?,?,?,?,?)",
                    arrayOf(compiled.id, branchId, "{}", """{"stage":"STRANGER"}""", "[]", "{}", "0", "[]", now),
                )
                SyncStore.enqueueStateSnapshot(database, compiled.id, branchId)
                SyncStore.enqueueBranchActivation(database, compiled.id, branchId)
                // A blank opening adds no message, so the branch starts empty.
                if (compiled.opening.isNotBlank()) {
                    val messageId = "opening-${UUID.randomUUID().toString().take(8)}"
                    database.exec(
                        "INSERT INTO messages(character_id, branch_id, message_id, turn_id, role, content, display_content, timestamp, origin, channel, images_json) VALUES (?,?,?,?,?,?,?,?,?,?,?)",
                        arrayOf(
                            compiled.id,
                            branchId,
                            messageId,
                            "opening",
                            "assistant",
                            compiled.opening,
                            compiled.opening,
                            now,
                            "agent",
                            "main",
                            "[]",
                        ),
                    )
                    // The queued message repeats the inserted fields (turn "opening", role
                    // "assistant", origin "agent"), but channel and images are not passed.
                    SyncStore.enqueueMessage(
                        database,
                        compiled.id,
                        branchId,
                        messageId,
                        "opening",
                        "assistant",
                        compiled.opening,
                        compiled.opening,
                        now,
                        "agent",
                    )
                }
            }
            syncSignal?.notifyChange()
            ChatCharacter(compiled.id, compiled.displayName)
        }
    }

    /**
     * Rebuilds a draft from the stored display name and skill files; settings_json and messages
     * are not read.
     */
    suspend fun characterDraft(characterId: String): CharacterDraftDto {
        return withContext(Dispatchers.IO) {
            val (db, _) = database()
            // A missing character row throws IllegalStateException through error().
            val displayName = db.query(
                "SELECT display_name FROM characters WHERE id = ? LIMIT 1",
                arrayOf(characterId),
            ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
                ?: error("本机没有这个角色")
            val files = db.query(
                "SELECT path, content FROM skill_files WHERE character_id = ? ORDER BY path",
                arrayOf(characterId),
            ).use { cursor ->
                buildMap {
                    // buildMap keeps insertion order, so the parser receives the files sorted by
                    // path; if a path repeated, the last content read would win.
                    while (cursor.moveToNext()) put(cursor.getString(0), cursor.getString(1))
                }
            }
            CharacterDraftParser.parse(files, displayName)
        }
    }


    /*
     * Reads and updates a character's locally stored record: its settings JSON in the characters table
     * and its skill files in skill_files. Every public method switches to Dispatchers.IO and gets its
     * database from database().first. Each write runs inside db.transaction together with
     * SyncStore.enqueueCharacterUpdate, so the local change and its sync entry form one unit. The
     * optional SyncSignal is notified only after that block returns. Settings are read through
     * parseAiSettings, which limits every field to a known set of values, while
     * updateCharacterSettings merges into the stored JSON so keys it does not manage survive.
     */

    /**
     * Resolves the voice in three steps: a non-blank voice_id from settings, then a marker in
     * SKILL.md, then a fixed default. A missing character row yields an empty string from the
     * first query and so falls through to the later steps.
     */
    suspend fun ttsVoiceId(characterId: String): String = withContext(Dispatchers.IO) {
        val db = database().first
        val voiceId = db.query(
            "SELECT settings_json FROM characters WHERE id = ? LIMIT 1",
            arrayOf(characterId),
        ).use { if (it.moveToFirst()) parseAiSettings(it.getString(0)).voiceId else "" }
        if (voiceId.isNotBlank()) return@withContext voiceId
        // For example, a SKILL.md containing <!-- tts_voice: abc --> yields abc, while a missing
        // file or a file with no marker returns the default.
        val skill = db.query(
            "SELECT content FROM skill_files WHERE character_id = ? AND path = 'SKILL.md' LIMIT 1",
            arrayOf(characterId),
        ).use { if (it.moveToFirst()) it.getString(0).orEmpty() else "" }
        // Fall back to a voice marker embedded as an HTML comment in SKILL.md
        Regex("<!--\\s*tts_voice:\\s*([^\\s]+)\\s*-->").find(skill)?.groupValues?.get(1)
            ?: "female-shaonv"
    }

    /**
     * The draft is compiled before the transaction. The current files are read in path order into
     * an insertion-ordered map, and compileUpdate turns that map and the draft into the next file
     * set.
     */
    suspend fun updateCharacter(
        characterId: String,
        draft: CharacterDraftDto,
    ): ChatCharacter = withContext(Dispatchers.IO) {
        val db = database().first
        val compiled = CharacterDraftCompiler.compile(draft)
        val now = Instant.now().toString()
        db.transaction {
            val currentFiles = linkedMapOf<String, String>()
            db.query(
                "SELECT path, content FROM skill_files WHERE character_id = ? ORDER BY path",
                arrayOf(characterId),
            ).use { cursor ->
                while (cursor.moveToNext()) currentFiles[cursor.getString(0)] = cursor.getString(1)
            }
            val nextFiles = CharacterDraftParser.compileUpdate(currentFiles, draft)
            val exists = db.query(
                "SELECT 1 FROM characters WHERE id = ? LIMIT 1",
                arrayOf(characterId),
            ).use { it.moveToFirst() }
            // This check comes before any write, so an unknown id throws IllegalStateException
            // with neither table modified.
            if (!exists) throw IllegalStateException("本机没有这个角色")
            db.exec(
                "UPDATE characters SET display_name = ?, revision = revision + 1, updated_at = ? WHERE id = ?",
                arrayOf(compiled.displayName, now, characterId),
            )
            // Every known path is deleted first, so a known file absent from nextFiles disappears.
            // Files at other paths stay unless nextFiles names them, in which case INSERT OR
            // REPLACE overwrites them.
            CharacterDraftParser.knownPaths.forEach { path ->
                db.exec(
                    "DELETE FROM skill_files WHERE character_id = ? AND path = ?",
                    arrayOf(characterId, path),
                )
            }
            nextFiles.forEach { (path, content) ->
                db.exec(
                    "INSERT OR REPLACE INTO skill_files(character_id, path, content) VALUES (?,?,?)",
                    arrayOf(characterId, path, content),
                )
            }
            SyncStore.enqueueCharacterUpdate(db, characterId)
        }
        // Reached only when the transaction block returned without throwing.
        syncSignal?.notifyChange()
        ChatCharacter(characterId, compiled.displayName)
    }

    /**
     * Throws IllegalStateException when no row has this id. Otherwise, fields that are absent or
     * invalid come back as parseAiSettings defaults.
     */
    suspend fun characterSettings(characterId: String): CharacterAiSettings = withContext(Dispatchers.IO) {
        val db = database().first
        val json = db.query(
            "SELECT settings_json FROM characters WHERE id = ? LIMIT 1",
            arrayOf(characterId),
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        } ?: throw IllegalStateException("本机没有这个角色")
        parseAiSettings(json)
    }

    /*
     * Validates a character's AI settings and merges them into the settings JSON on its row. The
     * update raises the row's revision and queues the character for sync inside one transaction, and
     * sync is signalled after the transaction.
     */
    suspend fun updateCharacterSettings(
        characterId: String,
        settings: CharacterAiSettings,
    ): Unit = withContext(Dispatchers.IO) {
        // Every mode is checked against a fixed set before the database is opened; a bad value throws
        // and nothing is written.
        require(settings.relationshipMode in setOf("off", "natural", "strict")) { "关系模式无效" }
        require(settings.personaMode in setOf("relaxed", "strict")) { "人格模式无效" }
        require(settings.length in setOf("auto", "short", "standard", "long")) { "输出长度无效" }
        require(settings.action in setOf("auto", "off", "light", "rich")) { "动作描写无效" }
        val (database) = database()
        val now = Instant.now().toString()
        database.transaction {
            // The current JSON is read in the same transaction as the update, and a missing character
            // row raises an error.
            val currentSettings = database.query(
                "SELECT settings_json FROM characters WHERE id = ? LIMIT 1",
                arrayOf(characterId),
            ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
                ?: error("本机没有这个角色")
            // The stored object is the base, so keys this method does not set are kept.
            val next = jsonObjectOrEmpty(currentSettings).toMutableMap().apply {
                put("relationship_mode", JsonPrimitive(settings.relationshipMode))
                put("persona_mode", JsonPrimitive(settings.personaMode))
                // response_style is merged separately: {"length":"short","tone":"x"} keeps tone and
                // gets the new length and action; if it is absent or not an object, a new one is
                // started.
                val style = (this["response_style"] as? JsonObject)?.toMutableMap() ?: mutableMapOf()
                style["length"] = JsonPrimitive(settings.length)
                style["action"] = JsonPrimitive(settings.action)
                put("response_style", JsonObject(style))
                put("voice_enabled", JsonPrimitive(settings.voiceEnabled))
                put("voice_id", JsonPrimitive(settings.voiceId))
            }.let {
                Json.encodeToString(JsonObject.serializer(), JsonObject(it))
            }
            // Every save raises revision by one, even when no value changed.
            database.exec(
                "UPDATE characters SET settings_json = ?, revision = revision + 1, updated_at = ? WHERE id = ?",
                arrayOf(next, now, characterId),
            )
            SyncStore.enqueueCharacterUpdate(database, characterId)
        }
        syncSignal?.notifyChange()
    }

    /**
     * Each mode field falls back to a fixed default when it is missing or outside its allowed set:
     * relationship_mode "loose" becomes "off", and an absent length becomes "auto". voice_enabled
     * is true only when its primitive content is exactly "true". voice_id is trimmed, and an
     * absent one gives an empty string.
     */
    private fun parseAiSettings(raw: String): CharacterAiSettings {
        val settings = jsonObjectOrEmpty(raw)
        val style = settings["response_style"] as? JsonObject
        return CharacterAiSettings(
            relationshipMode = settings["relationship_mode"]?.jsonPrimitive?.content
                .takeIf { it in setOf("off", "natural", "strict") } ?: "off",
            personaMode = settings["persona_mode"]?.jsonPrimitive?.content
                .takeIf { it in setOf("relaxed", "strict") } ?: "relaxed",
            length = style?.get("length")?.jsonPrimitive?.content
                .takeIf { it in setOf("auto", "short", "standard", "long") } ?: "auto",
            action = style?.get("action")?.jsonPrimitive?.content
                .takeIf { it in setOf("auto", "off", "light", "rich") } ?: "auto",
            voiceEnabled = ((settings["voice_enabled"] as? JsonPrimitive)
                ?.content?.toBooleanStrictOrNull() ?: false),
            voiceId = settings["voice_id"]?.jsonPrimitive?.content?.trim().orEmpty(),
        )
    }

    /*
     * Deletes characters locally while recording the deletion for sync, and produces chat turns as
     * flows of ChatTurnEvent. Deletion runs as one database transaction: it reads the revision,
     * gathers image hashes, rewrites the outbox and tombstone, removes the row and drops orphaned
     * media, then signals sync after commit. The send variants all pass into the send overload that
     * takes text, images and a search flag. Regeneration forks the conversation first, and proactive
     * turns build a Stimulus from idle time and record a run before executing the turn on the IO
     * dispatcher.
     */


    /**
     * Returns true only when a character row with this id existed; otherwise the transaction
     * writes nothing and no signal fires.
     */
    suspend fun deleteCharacter(characterId: String): Boolean = withContext(Dispatchers.IO) {
        val (database, _) = database()
        val deleted: Boolean = database.transaction {
            val character = database.query(
                "SELECT revision FROM characters WHERE id = ? LIMIT 1",
                arrayOf(characterId),
            ).use { cursor -> if (cursor.moveToFirst()) cursor.getLong(0) else null }
            if (character != null) {
                // The delete is stamped one past the stored revision, so a stored 4 becomes 5, and
                // that same value goes on both the row and the tombstone.
                val revision = character + 1
                val deletedAt = Instant.now().toString()
                // Collects the hashes referenced by this character's messages.
                val ownImages =
                    database.query(
                        "SELECT images_json FROM messages WHERE character_id = ?",
                        arrayOf(characterId),
                    ).use { cursor ->
                        buildSet {
                            while (cursor.moveToNext()) parseImageRefs(cursor.getString(0)).forEach { add(it.sha256) }
                        }
                    }
                // Collects the hashes referenced by every other character's messages; for example,
                // own {a, b} and others {b} means only a is deleted.
                val otherImages =
                    database.query(
                        "SELECT images_json FROM messages WHERE character_id != ?",
                        arrayOf(characterId),
                    ).use { cursor ->
                        buildSet {
                            while (cursor.moveToNext()) parseImageRefs(cursor.getString(0)).forEach { add(it.sha256) }
                        }
                    }
                // Pending outbox entries for this character are cleared before the delete is
                // enqueued, so older queued changes are gone and only the delete remains.
                database.exec("DELETE FROM sync_outbox WHERE character_id = ?", arrayOf(characterId))
                // The row is updated before enqueueCharacterDelete and removed only after it, so
                // that call runs while the row still exists with the new revision.
                database.exec(
                    "UPDATE characters SET revision = ?, updated_at = ? WHERE id = ?",
                    arrayOf(revision.toString(), deletedAt, characterId),
                )
                SyncStore.enqueueCharacterDelete(database, characterId)
                // INSERT OR REPLACE keeps a single tombstone per character, overwriting any
                // earlier one.
                database.exec(
                    "INSERT OR REPLACE INTO sync_tombstones(character_id, revision, deleted_at) VALUES (?,?,?)",
                    arrayOf(characterId, revision.toString(), deletedAt),
                )
                database.exec("DELETE FROM characters WHERE id = ?", arrayOf(characterId))
                // Drop only the media no other character still references.
                (ownImages - otherImages).forEach { hash ->
                    database.exec("DELETE FROM media_assets WHERE sha256 = ?", arrayOf(hash))
                }
                true
            } else {
                false
            }
        }
        // Notifies only after the transaction has returned and only when something was actually
        // deleted.
        if (deleted) {
            syncSignal?.notifyChange()
        }
        deleted
    }

    fun send(characterId: String, text: String, webSearch: Boolean = false): Flow<ChatTurnEvent> =
        send(characterId, text, emptyList(), webSearch)

    /**
     * Forks the conversation for regeneration and signals the change before streaming, then
     * re-emits every event from send with the user message that forkForRegeneration returned.
     */
    fun regenerate(characterId: String, assistantId: String): Flow<ChatTurnEvent> = flow {
        val (database, _) = database()
        val userMessage = forkForRegeneration(database, characterId, assistantId)
        syncSignal?.notifyChange()
        send(characterId, userMessage).collect { emit(it) }
    }.flowOn(Dispatchers.IO)

    fun sendWithImages(
        characterId: String,
        text: String,
        images: List<PreparedImage>,
        webSearch: Boolean = false,
    ): Flow<ChatTurnEvent> = send(characterId, text, images, webSearch)

    fun sendWithSearch(characterId: String, text: String): Flow<ChatTurnEvent> =
        send(characterId, text, emptyList(), webSearch = true)

    fun sendImagesWithSearch(
        characterId: String,
        text: String,
        images: List<PreparedImage>,
    ): Flow<ChatTurnEvent> = send(characterId, text, images, webSearch = true)

    /**
     * Throws IllegalStateException when the branch is not found locally, before any run is
     * created.
     */
    fun proactive(characterId: String, branchId: String): Flow<ChatTurnEvent> = flow {
        val (database, userId) = database()
        val character = loadCharacter(database, characterId)
        val branch = loadBranchById(database, characterId, branchId)
            ?: throw IllegalStateException("这个分支不在本机")
        val history = loadHistory(database, characterId, branch.id)
        val branchState = loadBranchState(database, characterId, branch.id)
        val now = Instant.now()
        // The latest message is chosen by local_id, and the idle time is clamped to 1 through
        // 20160 minutes, so 30 seconds gives 1 and 30 days gives 20160.
        val lastAtText =
            database.query(
                "SELECT timestamp FROM messages WHERE character_id=? AND branch_id=? ORDER BY local_id DESC LIMIT 1",
                arrayOf(characterId, branch.id),
            ).use { c -> if (c.moveToFirst()) c.getString(0) else null }
        // Minutes since the branch's last message, 60 when it is unknown.
        val idleMinutes = lastAtText?.let { conversationInstant(it) }
            ?.let { Duration.between(it, now).toMinutes().toInt().coerceIn(1, 20160) }
            ?: 60
        // This is the device's local clock time in 24-hour hours and minutes.
        val nowText = OffsetDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm"))
        val stimulus =
            Stimulus(
                silenceMinutes = idleMinutes,
                localTime = nowText,
            )
        // The message and run ids are fresh random UUIDs, so every proactive turn is recorded
        // separately.
        val messageId = "msg-${UUID.randomUUID()}"
        val runId = "run-${UUID.randomUUID()}"
        // The run is stored in the "starting" state before Started is emitted, so the run exists
        // in the database whenever a collector sees its id.
        database.transaction {
            RunStore.create(
                database,
                StoredRun(runId, characterId, branch.id, messageId, FIRST_ATTEMPT_ID, "starting", null, 0, "", null, null),
                now.toString(),
            )
        }
        emit(ChatTurnEvent.Started(messageId, runId, FIRST_ATTEMPT_ID, null))
        // Runs the turn with empty user text and the stimulus, and emits its events through this
        // flow's collector.
        executeRecordedTurn(
            database,
            userId,
            characterId,
            character,
            branch,
            branchState,
            history,
            "",
            messageId,
            runId,
            FIRST_ATTEMPT_ID,
            false,
            stimulus,
        )
    }.flowOn(Dispatchers.IO)

    /*
     * Reads per-character chat activity and display names from the local ChatDatabase, and runs chat
     * turns as flows whose outcome is recorded through RunStore. send and retry both gather the same
     * inputs for executeRecordedTurn: the character row, its branch, the latest applied branch state
     * and the prompt history for that branch. They differ only in where the message comes from and in
     * the ids they pass. Every method opens the database through database() and does its work on the
     * IO dispatcher.
     */

    /**
     * Walks characters in ascending id order and drops any whose branch fails to load, because
     * runCatching turns that exception into null. It then keeps only characters with at least one
     * user or assistant timestamp on that branch. An empty characters table yields an empty list.
     */
    suspend fun activitySnapshot(): List<LocalActivity> = withContext(Dispatchers.IO) {
        val (database, _) = database()
        database.query("SELECT id FROM characters ORDER BY id ASC").use { cursor ->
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
                    lastAssistantAt = lastAt(database, characterId, branch, "assistant"),
                )
            }
        }.filter { it.lastUserAt != null || it.lastAssistantAt != null }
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

    /*
     * Records one user turn locally and then runs it. Input is checked first, and the character,
     * branch, history and branch state are loaded. Images, a run record, the message row and a sync
     * entry are then written inside one transaction block. Only after that is sync signalled, Started
     * emitted and executeRecordedTurn called.
     */
    private fun send(
        characterId: String,
        text: String,
        images: List<PreparedImage>,
        webSearch: Boolean = false,
    ): Flow<ChatTurnEvent> = flow { sendTurn(this, images, text, characterId, webSearch) }.flowOn(Dispatchers.IO)

    private suspend fun sendTurn(
        collector: FlowCollector<ChatTurnEvent>,
        images: List<PreparedImage>,
        text: String,
        characterId: String,
        webSearch: Boolean,
    ) {
        // A turn may carry at most three images; a fourth throws before anything is read or written.
        require(images.size <= 3) { "一次最多发送 3 张图片" }
        // Blank text with images becomes an empty string, so "  " plus one image sends ""; only a turn
        // with neither text nor images goes through validateMessage.
        val message = if (text.isBlank() && images.isEmpty()) validateMessage(text) else text.trim()
        // The 20,000-character limit applies to the trimmed text.
        require(message.length <= MAX_USER_MESSAGE) { "消息太长了" }
        val (database, ownerUserId) = database()
        val character = loadCharacter(database, characterId)
        val branch = loadBranch(database, characterId)
        // History is read before the new message is inserted, so it holds only earlier messages.
        val history = loadHistory(database, characterId, branch.id)
        val branchState = loadBranchState(database, characterId, branch.id)
        val messageId = "msg-${UUID.randomUUID()}"
        // The run id also serves as turn_id in both the message row and the sync queue entry.
        val runId = "run-${UUID.randomUUID()}"
        val now = Instant.now().toString()
        val imagesJson = Json.encodeToString(ListSerializer(ChatImageRef.serializer()), images.map { it.ref })
        database.transaction {
            // INSERT OR IGNORE keeps any existing row that conflicts, so sending the same image again
            // does not fail; the bytes go inline in data with an empty path.
            images.forEach { image ->
                database.exec(
                    "INSERT OR IGNORE INTO media_assets(sha256,mime,bytes,path,created_at,data,width,height) " +
                        "VALUES (?,?,?,?,?,?,?,?)",
                    arrayOf(
                        image.ref.sha256,
                        "image/jpeg",
                        image.jpeg.size.toString(),
                        "",
                        now,
                        image.jpeg,
                        image.ref.width.toString(),
                        image.ref.height.toString(),
                    ),
                )
            }
            RunStore.create(
                database,
                StoredRun(runId, characterId, branch.id, messageId, FIRST_ATTEMPT_ID, "starting", null, 0, "", null, null),
                now,
            )
            database.exec(
                "INSERT INTO messages(character_id, branch_id, message_id, turn_id, role, content, display_content, timestamp, origin, channel, images_json) " +
                    "VALUES (?,?,?,?,?,?,?,?,?,?,?)",
                arrayOf(characterId, branch.id, messageId, runId, "user", message, message, now, "user", "main", imagesJson),
            )
            SyncStore.enqueueMessage(
                database = database,
                characterId = characterId,
                branchId = branch.id,
                messageId = messageId,
                turnId = runId,
                role = "user",
                content = message,
                displayContent = message,
                timestamp = now,
                imageCount = images.size,
            )
        }
        // Sync is signalled only after the transaction block returns, and is skipped when syncSignal
        // is null.
        syncSignal?.notifyChange()
        collector.emit(ChatTurnEvent.Started(messageId, runId, FIRST_ATTEMPT_ID, message))
        collector.executeRecordedTurn(
            database, ownerUserId, characterId, character, branch, branchState, history,
            message, messageId, runId, FIRST_ATTEMPT_ID, webSearch, null,
        )
    }

    /*
     * Retries an earlier user message as a new attempt. It loads the character, the current branch,
     * the stored user message, the history before it and the branch state. Next it records a new run
     * in the "starting" state, emits Started and hands the rest of the turn to the repository's
     * recorded-turn execution.
     */
    fun retry(characterId: String, clientMessageId: String, attemptId: Int): Flow<ChatTurnEvent> = flow {
        // Only attempt numbers from 2 through 1000 are accepted.
        require(attemptId in 2..MAX_ATTEMPT_ID) { "重试次数超限" }
        val (db, userId) = database()
        val character = loadCharacter(db, characterId)
        val branch = loadBranch(db, characterId)
        val userMessage = loadUserMessage(db, characterId, branch.id, clientMessageId)
            ?: throw IllegalStateException("找不到要重试的消息")
        // The history stops before the retried message, so that message is passed separately as
        // the user input.
        val history = loadHistoryBeforeMessage(db, characterId, branch.id, clientMessageId)
        val branchState = loadBranchState(db, characterId, branch.id)
        // Every retry gets a new random run id, so retries never share run records.
        val runId = "run-${UUID.randomUUID()}"
        // The run row is committed before Started is emitted, so the announced runId already
        // exists in RunStore.
        db.transaction {
            RunStore.create(
                db,
                StoredRun(runId, characterId, branch.id, clientMessageId, attemptId, "starting", null, 0, "", null, null),
                Instant.now().toString()
            )
        }
        emit(ChatTurnEvent.Started(clientMessageId, runId, attemptId))
        executeRecordedTurn(
            db,
            userId,
            characterId,
            character,
            branch,
            branchState,
            history,
            userMessage,
            clientMessageId,
            runId,
            attemptId,
            false,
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


    /*
     * Runs one chat turn from user input up to the start of streaming, emitting ChatTurnEvent values
     * into the caller's flow collector. Attached images, skill files and branch memories feed the turn
     * preparer and then a frozen prompt snapshot, which is validated before it is posted with an
     * access token. The server's acceptance is checked against the locally chosen run id and recorded
     * in RunStore before the stream is received.
     */


    // Runs one chat turn: analyzes attached images, prepares the turn, optionally searches the web,
    // assembles and sends the snapshot, checks the accepted run and then receives its stream.
    private suspend fun FlowCollector<ChatTurnEvent>.runTurn(
        database: ChatDatabase, userId: String, characterId: String, character: CharacterRow, branch: BranchRow,
        state: BranchStateRow, history: List<PromptHistoryMessage>, userMessage: String, clientMessageId: String,
        runId: String, attemptId: Int, webSearch: Boolean = false, stimulus: Stimulus? = null
    ) {
        val preparedImages = loadPreparedImages(database, characterId, branch.id, clientMessageId)
        // Image analysis is skipped when nothing was prepared, so the snapshot later gets null
        // briefs and a null image count.
        val imageSightings = if (preparedImages.isEmpty()) emptyList() else analyzeImages(
            database, characterId, branch.id, clientMessageId, character.displayName, userMessage, history, preparedImages
        )
        val skills = SkillModuleLoader.load(character.skillFiles)
        val prepared = turnPreparer.prepare(
            database, characterId, character.displayName, branch.id, skills, userMessage, history, imageSightings
        )
        val episodicMemories = selectBranchMemories(database, characterId, branch.id, userMessage)
        val searchBlocks = mutableListOf<String>()
        if (webSearch) {
            val search = performWebSearch(WebQuery.build(prepared.refinedQuery, prepared.retrievalBrief, Year.now().value.toString()))
            // A failed or blank search never aborts the turn: the user gets a notice and the
            // snapshot is built without a search block.
            if (search.status == "ok" && search.block.isNotBlank()) searchBlocks += search.block
            else emit(ChatTurnEvent.Notice(searchNotice(search.status)))
        }
        // The random UUID with hyphens removed is a 32-character hex string; the copy turns an
        // empty sightings list or zero images into null instead of empty or 0.
        val frozen = PromptAssembler.assembleSnapshot(
            characterId, character.displayName, character.settingsJson, character.skillFiles, branch.id, state.relationship,
            state.emotion, state.userProfile, state.revision, history, userMessage, clientMessageId, runId, attemptId,
            OffsetDateTime.now(), UUID.randomUUID().toString().replace("-", ""), state.customNotes,
            episodicMemories, searchBlocks, stimulus,
            selectedChunkIds = prepared.selectedChunkIds,
            resolvedKnowledgeAnswer = prepared.resolvedKnowledgeAnswer
        ).copy(
            imageDescriptions = imageSightings.ifEmpty { null },
            attachedImageCount = preparedImages.size.takeIf { it > 0 }
        )
        // Validation runs before any network call, so an invalid snapshot is never sent.
        frozen.validate()
        val accepted = sessionManager.withAccessToken { access -> apiClient.execute { requestAcceptedRun(access, frozen) } }
        if (accepted.status != "accepted") throw ProtocolFailure("run was not accepted")
        // Because of short-circuiting, RunStore.accept runs only when the ids match, and the turn
        // fails if it returns false.
        if (accepted.runId != runId || !RunStore.accept(database, runId, accepted.streamUrl, Instant.now().toString()))
            throw ProtocolFailure("run identity mismatch")
        // Accepted is emitted only after the run is recorded locally.
        emit(ChatTurnEvent.Accepted(runId))
        // The trailing argument marks the turn as "proactive" whenever a stimulus was given, and
        // "user" otherwise.
        receiveStream(database, userId, characterId, branch.id, history, userMessage, clientMessageId, runId, attemptId, accepted.streamUrl, 0, "", if (stimulus == null) "user" else "proactive")
    }


    /*
     * Streams one chat run's server-sent events into a reply buffer and keeps a database copy of its
     * progress. The same events are forwarded to a flow collector, and the stream reconnects from the
     * last applied sequence number when it breaks. When the cloud reports completion, the reply is
     * saved and branch-state derivation is queued. The repository waits for that derivation, then
     * records the run's local status and outcome. Two maps shared across runs limit the work: one
     * pauses derivation per user, and one tracks runs whose derivation is still in progress.
     */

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
        assistantOrigin: String = "user",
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
                        /*
                         * Consumes the server-sent event stream of one chat run. It checks each event's run id and
                         * sequence, builds the assistant reply in the shared StringBuilder, and forwards text deltas and
                         * the completed message downstream. It stores the finished assistant message through the
                         * repository. The locals of receiveStream carry the last and durable sequence numbers, the
                         * terminal flag, the cloud-completed flag, the failure code and the saved message across
                         * events, and they remain readable after collection ends.
                         */
                        if (event.runId != runId) throw ProtocolFailure("stream run mismatch")
                        // A replayed or duplicate event is dropped without error. With lastSeq at 4, seq 3 or 4 is
                        // ignored, seq 5 is accepted and seq 6 throws as a gap.
                        if (event.seq <= lastSeq) return@collect
                        if (event.seq != lastSeq + 1) throw ProtocolFailure("stream sequence gap")
                        lastSeq = event.seq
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
                                emit(ChatTurnEvent.Delta(event.text))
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
                                    Instant.now().toString(),
                                )
                                // The message is stored before saved is set and Completed is emitted, so
                                // downstream only ever sees a message that has been persisted.
                                persistAssistant(database, characterId, branchId, runId, message, assistantOrigin)
                                saved = message
                                emit(ChatTurnEvent.Completed(message))
                            }
                            is SseEvent.Usage -> Unit
                            is SseEvent.RunCompleted -> {
                                terminal = true
                                // Any status other than "completed" leaves cloudCompleted false, and only
                                // "cancelled" also records a failure code.
                                cloudCompleted = event.payload.status == "completed"
                                if (event.payload.status == "cancelled") failureCode = "RUN_CANCELLED"
                            }
                            is SseEvent.RunFailed -> {
                                terminal = true
                                failureCode = event.payload.code
                            }
                            is SseEvent.Error -> {
                                terminal = true
                                failureCode = event.payload.code
                            }
                            is SseEvent.StateDelta,
                            is SseEvent.StateFailed,
                            is SseEvent.Meta,
                            is SseEvent.Audio -> Unit
                        }
                        // Deltas are checkpointed in batches, by accumulated text size or elapsed time; other events always are.
                        val checkpointNow = event !is SseEvent.AssistantDelta ||
                            reply.length - durableLength >= CHECKPOINT_TEXT_CHARS ||
                            clock() - lastCheckpointAt >= CHECKPOINT_INTERVAL_MS
                        // Example: durableLength 2000 and reply length 2900 give 900, which is below 1024, so a
                        // delta arriving less than 250 clock units after the last checkpoint is not checkpointed.
                        if (checkpointNow) {
                            // The batch runs from the last durable sequence up to this event and stores the full
                            // reply text. Its final flag is true only for a run-completed event whose status is
                            // completed.
                            val checkpointed = RunStore.checkpointBatch(
                                database,
                                runId,
                                durableSeq,
                                event.seq,
                                reply.toString(),
                                Instant.now().toString(),
                                event is SseEvent.RunCompleted && event.payload.status == "completed",
                            )
                            // A rejected checkpoint ends collection and leaves the durable markers unchanged.
                            if (!checkpointed) throw ProtocolFailure("run checkpoint rejected")
                            // The durable markers move forward only after the store accepts the checkpoint.
                            durableSeq = event.seq
                            durableLength = reply.length
                            lastCheckpointAt = clock()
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
                if (attempts > MAX_REPLAY_ATTEMPTS) {
                    failureCode = "RUN_STREAM_INTERRUPTED"
                    break
                }
                continue
            }
            // Reached when the stream closes normally. Without a terminal event, this counts as a
            // reconnect, just as a network failure does.
            if (terminal || saved != null) break
            attempts += 1
            if (attempts > MAX_REPLAY_ATTEMPTS) {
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
                                statePausedUntil[userId] = clock() + STATE_PAUSE_MILLIS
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
        // interrupted. For example, RunCompleted before any save gives RUN_STREAM_INTERRUPTED.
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


    /*
     * Rebuilds the outcome of a character's latest chat run after the app resumes, as a flow of turn
     * events run on the IO dispatcher. resume first has RunStore finalize runs left pending by an
     * earlier process, then reads the latest run on the loaded branch. From the stored status and
     * whether an assistant message exists, it replays a failure, reattaches to the stream through
     * receiveStream, or settles the final status and emits the completed message. validateMessage
     * trims and bounds outgoing text.
     */


    /**
     * Surrounding whitespace doesn't count toward the 20,000-character limit; empty or overlong
     * text throws IllegalArgumentException.
     */
    internal fun validateMessage(text: String): String {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) throw IllegalArgumentException("消息不能为空")
        if (trimmed.length > MAX_USER_MESSAGE) throw IllegalArgumentException("消息过长（上限 20000 字）")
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
                userText = userContent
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
                    database, ownerId, characterId,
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


    /*
     * Queries a local chat database on the IO dispatcher and makes server calls with the session's
     * access token. conversation picks a character's branch and loads its newest page of messages, and
     * olderMessages reselects that branch and continues below a local_id the caller passes in. Paging
     * therefore chains by passing back the localId of the oldest message already held. Pages come back
     * oldest first, with a flag saying whether older rows remain. A failed search is absorbed and
     * becomes a skipped result.
     */

    /**
     * Returns null unless a row matches all three ids and has the assistant role. A null
     * display_content falls back to content, and a null timestamp becomes an empty string.
     */
    private fun loadAssistantMessage(
        db: ChatDatabase,
        characterId: String,
        branchId: String,
        messageId: String
    ): ChatMessage? = db.query(
        "SELECT message_id,role,content,display_content,timestamp FROM messages WHERE character_id=? AND branch_id=? AND message_id=? AND role='assistant' LIMIT 1",
        arrayOf(characterId, branchId, messageId)
    ).use { cursor ->
        if (!cursor.moveToFirst()) null else ChatMessage(
            messageId = cursor.getString(0),
            role = cursor.getString(1),
            content = cursor.getString(2),
            displayContent = cursor.getString(3) ?: cursor.getString(2),
            timestamp = cursor.getString(4) ?: ""
        )
    }

    /**
     * The subquery finds the target message's local_id, and only rows strictly before it are read,
     * newest first, up to 40. If the message id is absent, the comparison is against NULL, so no
     * rows match and the list is empty.
     */
    internal fun loadHistoryBeforeMessage(
        db: ChatDatabase,
        characterId: String,
        branchId: String,
        messageId: String
    ): List<PromptHistoryMessage> = db.query(
        "SELECT role,content FROM messages WHERE character_id=? AND branch_id=? AND local_id < (SELECT local_id FROM messages WHERE character_id=? AND branch_id=? AND message_id=? LIMIT 1) ORDER BY local_id DESC LIMIT ?",
        arrayOf(characterId, branchId, characterId, branchId, messageId, MAX_HISTORY.toString())
    ).use { cursor ->
        val messages = buildList {
            while (cursor.moveToNext()) {
                val role = cursor.getString(0)
                // Other roles are dropped after the 40-row limit, so they still use up slots and
                // the result can hold fewer than 40 messages.
                if (role == "user" || role == "assistant") add(PromptHistoryMessage(role, cursor.getString(1)))
            }
        }
        // Turns the newest-first rows into chronological order for the prompt.
        messages.asReversed()
    }

    suspend fun conversation(characterId: String, limit: Int = PAGE_SIZE): ChatConversation =
        withContext(Dispatchers.IO) {
            val db = database().first
            // error throws IllegalStateException when the character or its branch is missing
            // locally.
            val character = db.query(
                "SELECT display_name FROM characters WHERE id = ? LIMIT 1",
                arrayOf(characterId)
            ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
                ?: error("本机没有这个角色")
            // Rows with the highest active value come first, and ties go to the smallest
            // branch_num.
            val branch = db.query(
                "SELECT id, title FROM branches WHERE character_id = ? ORDER BY active DESC, branch_num ASC LIMIT 1",
                arrayOf(characterId)
            ).use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) to cursor.getString(1) else null
            } ?: error("这个角色还没有对话分支")
            val page = loadMessagePage(db, characterId, branch.first, limit, beforeLocalId = null)
            ChatConversation(characterId, character, branch.first, branch.second, page.first, page.second)
        }

    suspend fun olderMessages(
        characterId: String,
        beforeLocalId: Long,
        limit: Int = PAGE_SIZE
    ): Pair<List<ChatMessage>, Boolean> = withContext(Dispatchers.IO) {
        val db = database().first
        // The branch is chosen again on every call, so if the ordering changes between calls,
        // later pages come from a different branch.
        val branchId = db.query(
            "SELECT id FROM branches WHERE character_id = ? ORDER BY active DESC, branch_num ASC LIMIT 1",
            arrayOf(characterId)
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else error("这个角色还没有对话分支") }
        loadMessagePage(db, characterId, branchId, limit, beforeLocalId)
    }

    /**
     * A null beforeLocalId becomes Long.MAX_VALUE, so the first page covers every row. The query
     * asks for limit + 1 rows (201 for the default 200), and newestFirstPage turns those rows and
     * the limit into the page and the hasMore flag.
     */
    private fun loadMessagePage(
        db: ChatDatabase,
        characterId: String,
        branchId: String,
        limit: Int,
        beforeLocalId: Long?
    ): Pair<List<ChatMessage>, Boolean> {
        // Fetch one extra row to tell whether older messages remain.
        val rows = db.query(
            "SELECT local_id,message_id,role,content,display_content,timestamp,images_json FROM messages WHERE character_id=? AND branch_id=? AND local_id<? ORDER BY local_id DESC LIMIT ?",
            arrayOf(characterId, branchId, (beforeLocalId ?: Long.MAX_VALUE).toString(), (limit + 1).toString())
        ).use { cursor ->
            buildList {
                // local_id is kept on each message so that a caller can later pass the oldest one
                // to olderMessages.
                while (cursor.moveToNext()) add(
                    ChatMessage(
                        messageId = cursor.getString(1),
                        role = cursor.getString(2),
                        content = cursor.getString(3),
                        displayContent = cursor.getString(4) ?: cursor.getString(3),
                        timestamp = cursor.getString(5) ?: "",
                        images = parseImageRefs(cursor.getString(6)),
                        localId = cursor.getLong(0)
                    )
                )
            }
        }
        val (page, hasMore) = newestFirstPage(rows, limit)
        return page.asReversed() to hasMore
    }

    suspend fun loadImage(characterId: String, sha256: String): ByteArray? =
        withContext(Dispatchers.IO) {
            database().first.query(
                "SELECT data FROM media_assets WHERE sha256 = ? LIMIT 1",
                arrayOf(sha256)
            ).use { cursor -> if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getBlob(0) else null }
        }

    private suspend fun performWebSearch(query: String): SearchResponseV1 =
        try {
            sessionManager.withAccessToken { token ->
                apiClient.execute { requestWebSearch(token, query) }
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that coroutine cancellation still propagates instead of
            // being turned into a skipped search.
            throw error
        } catch (error: Exception) {
            // An ApiException with code SEARCH_BUSY yields "busy", one with QUOTA_EXCEEDED yields
            // "quota", and any other failure, including non-API exceptions, yields "error".
            SearchResponseV1(
                status = when ((error as? ApiException)?.error?.code) {
                    "SEARCH_BUSY" -> "busy"
                    "QUOTA_EXCEEDED" -> "quota"
                    else -> "error"
                }
            )
        }


    /*
     * Loads a message's stored image references and their bytes from the local database, sends each
     * image to a vision service, and writes each image's outcome back to the message row.
     * analyzeImages first fetches a vision need built from the character name, user message and
     * history. It then analyzes the images in order, collecting description blocks and recording
     * failure flags and error codes on copies of the refs. loadPreparedImages pairs each ref in
     * images_json with its media_assets blob, looked up by sha256. Cancellation is always rethrown so
     * it is never treated as an ordinary failure.
     */

    /**
     * Every status other than "timeout" or "empty" gets the generic failure notice.
     */
    private fun searchNotice(status: String): String = when (status) {
        "timeout" -> "联网搜索超时，本轮未使用检索结果"
        "empty" -> "联网搜索未找到相关结果"
        else -> "联网搜索失败，本轮未使用检索结果"
    }

    private suspend fun analyzeImages(
        database: ChatDatabase,
        characterId: String,
        branchId: String,
        messageId: String,
        characterName: String,
        userMessage: String,
        history: List<PromptHistoryMessage>,
        images: List<PreparedImage>,
    ): List<String> {
        // Falls back to a general description request when the vision plan cannot be fetched.
        val visionNeed = try {
            sessionManager.withAccessToken { token ->
                apiClient.execute { requestVisionPlan(token, characterName, userMessage, history) }
            }.visionNeed
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FALLBACK_VISION_NEED
        }
        val blocks = mutableListOf<String>()
        // Holds one entry per image at the same index, so each outcome replaces its ref with a
        // copy in place.
        val updated = images.map { it.ref }.toMutableList()
        for ((index, image) in images.withIndex()) {
            try {
                val response = sessionManager.withAccessToken { token ->
                    apiClient.execute { requestImageAnalysis(token, image, visionNeed) }
                }
                // A status of "ok" with a blank block still counts as a failure, and a success
                // clears any earlier failed flag.
                if (response.status == "ok" && response.block.isNotBlank()) {
                    blocks += response.block
                    updated[index] = updated[index].copy(failed = false)
                } else {
                    updated[index] = updated[index].copy(failed = true)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiException) {
                val code = e.error.code
                updated[index] = updated[index].copy(failed = true, errorCode = code)
                // Quota or busy errors mark all remaining images as failed and stop analysis.
                if (code == "QUOTA_EXCEEDED" || code == "VISION_BUSY") {
                    // For example, with four images and a quota error at index 1, indices 2 and 3
                    // get the same code and are never sent.
                    for (fallback in index + 1 until updated.size) {
                        updated[fallback] = updated[fallback].copy(failed = true, errorCode = code)
                    }
                    break
                }
            } catch (e: Exception) {
                // Any other error marks only this image as failed, with no code, and the loop
                // moves on.
                updated[index] = updated[index].copy(failed = true)
            }
        }
        // The full list, successes included, is written in one update after the loop, so a
        // cancellation during analysis skips the write.
        database.exec(
            "UPDATE messages SET images_json = ? WHERE character_id = ? AND branch_id = ? AND message_id = ?",
            arrayOf(Json.encodeToString(updated), characterId, branchId, messageId),
        )
        // Holds only the successful blocks, in image order, and is empty if every image failed.
        return blocks
    }

    private fun loadPreparedImages(database: ChatDatabase, characterId: String, branchId: String, messageId: String): List<PreparedImage> {
        val refs = database.query(
            "SELECT images_json FROM messages WHERE character_id = ? AND branch_id = ? AND message_id = ?",
            arrayOf(characterId, branchId, messageId),
        ).use { if (it.moveToFirst()) parseImageRefs(it.getString(0)) else emptyList() }
        return refs.map { ref ->
            val data = database.query("SELECT data FROM media_assets WHERE sha256 = ? LIMIT 1", arrayOf(ref.sha256)).use {
                if (it.moveToFirst()) it.getBlob(0) else null
            } ?: error("本机图片资料不存在")
            PreparedImage(ref, data)
        }
    }

    /**
     * Malformed JSON makes decodeFromString throw.
     */
    private fun parseImageRefs(raw: String?): List<ChatImageRef> = Json.decodeFromString<List<ChatImageRef>>(raw ?: "[]")

    /*
     * Reads a character's stored chat state on the IO dispatcher and builds one ChatMemorySummary from
     * it, and also deletes single memories. memorySummary resolves the character's branch and that
     * branch's state, reads the user profile and relationship JSON, then runs two SQL queries limited
     * to the same character and branch: one for episodic memory rows and one counting user and
     * assistant messages. Missing or wrongly shaped JSON values fall back to empty strings, empty
     * lists, zero or null instead of throwing, through safe casts and profileStrings.
     */


    suspend fun memorySummary(characterId: String): ChatMemorySummary = withContext(Dispatchers.IO) {
        val (database, _) = database()
        val branch = loadBranch(database, characterId)
        val state = loadBranchState(database, characterId, branch.id)
        val userProfile = state.userProfile
        val relationship = state.relationship
        // Every nested lookup is a safe cast, so a missing impression makes personalityModel and
        // sharedWorld null too. Core traits, inside jokes, themes and milestones then all become
        // empty lists.
        val impression = relationship["impression"] as? JsonObject
        val personalityModel = impression?.get("personality_model") as? JsonObject
        val sharedWorld = impression?.get("shared_world") as? JsonObject
        val quality = relationship["quality"] as? JsonObject
        // Rows come back in ascending id order. A NULL emotion or timestamp becomes an empty
        // string.
        val episodicMemories = database.query(
            """
            SELECT id, content, emotion, importance, memory_timestamp
            FROM memories
            WHERE character_id = ? AND branch_id = ? AND kind = 'episodic'
            ORDER BY id ASC
            """.trimIndent(),
            arrayOf(characterId, branch.id),
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(
                        ChatEpisodicMemory(
                            id = cursor.getLong(0),
                            content = cursor.getString(1),
                            emotion = cursor.getString(2).orEmpty(),
                            // Importance defaults to 3 when the column is NULL.
                            importance = if (cursor.isNull(3)) 3 else cursor.getInt(3),
                            timestamp = cursor.getString(4).orEmpty(),
                        ),
                    )
                }
            }
        }
        val messageCount = database.query(
            "SELECT COUNT(*) FROM messages WHERE character_id = ? AND branch_id = ? AND role IN ('user','assistant')",
            arrayOf(characterId, branch.id),
        ).use { cursor ->
            cursor.moveToFirst()
            // COUNT(*) always yields exactly one row, so moveToFirst succeeds even when nothing
            // matches, giving 0. For example, 7 matching rows give 7, and integer division below
            // turns that into 3.
            cursor.getInt(0)
        }
        // Stage defaults to "STRANGER" when it is absent. Numbers are parsed from each primitive's
        // string content, so a non-numeric value gives 0 for the integer field and null for the
        // scores.
        ChatMemorySummary(
            relationshipStage = (relationship["stage"] as? JsonPrimitive)?.contentOrNull ?: "STRANGER",
            facts = profileStrings(userProfile, "known_facts"),
            preferences = profileStrings(userProfile, "preferences"),
            dislikes = profileStrings(userProfile, "dislikes"),
            notes = state.customNotes.mapNotNull { (it as? JsonPrimitive)?.contentOrNull },
            userName = (userProfile["name"] as? JsonPrimitive)?.contentOrNull.orEmpty(),
            episodic = episodicMemories,
            overallFeel = (impression?.get("overall_feel") as? JsonPrimitive)?.contentOrNull.orEmpty(),
            coreTraits = personalityModel?.let { profileStrings(it, "core_traits") } ?: emptyList(),
            insideJokes = sharedWorld?.let { profileStrings(it, "inside_jokes") } ?: emptyList(),
            recurringThemes = sharedWorld?.let { profileStrings(it, "recurring_themes") } ?: emptyList(),
            milestoneMoments = sharedWorld?.let { profileStrings(it, "milestone_moments") } ?: emptyList(),
            episodicCount = episodicMemories.size,
            // One turn is a user message plus an assistant reply.
            workingTurns = messageCount / 2,
            totalConversations = (relationship["total_turns"] as? JsonPrimitive)?.contentOrNull?.toIntOrNull() ?: 0,
            stageScore = (relationship["stage_score"] as? JsonPrimitive)?.contentOrNull?.toDoubleOrNull(),
            trust = (quality?.get("trust") as? JsonPrimitive)?.contentOrNull?.toDoubleOrNull(),
            emotionalResonance = (quality?.get("emotional_resonance") as? JsonPrimitive)?.contentOrNull?.toDoubleOrNull(),
        )
    }

    /**
     * Matches on id and character only, not branch, so the row is removed whichever branch holds
     * it. An id that does not exist deletes nothing.
     */
    suspend fun deleteMemory(characterId: String, memoryId: Long): Unit = withContext(Dispatchers.IO) {
        database().first.exec(
            "DELETE FROM memories WHERE id = ? AND character_id = ?",
            arrayOf(memoryId, characterId),
        )
    }

    /**
     * Entries that are not primitives, and JSON nulls, are dropped. A missing key or a non-array
     * value yields an empty list.
     */
    private fun profileStrings(profile: JsonObject, key: String): List<String> =
        (profile[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()


    /*
     * Turns a finished chat exchange into an update of the branch's relationship, emotion and
     * user-profile state. It loads the branch's current state, gathers recent history and relevant
     * memories, and sends them to the state-derivation endpoint using the session's access token. It
     * checks the returned delta, adds a turn delta computed on the device, and commits the result
     * through commitStateAndSync. When the commit applies, it notifies the optional sync signal.
     * Memory selection embeds the user's message and passes it, with stored memory vectors, to
     * EpisodicSelector.
     */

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
            character = characterId,
            branchId = branchId,
            stateJobId = "state-${UUID.randomUUID().toString().replace("-", "")}",
            clientMessageId = clientMessageId,
            assistantMessageId = assistantMessage.messageId,
            userMessage = userContent,
            assistantMessage = assistantMessage.content.take(100000),
            recentMessages = history,
            relevantMemories = memories,
            relationship = currentState.relationship,
            emotion = currentState.emotion,
            userProfile = currentState.userProfile,
            baseRevision = currentState.revision,
        )
        val derived = sessionManager.withAccessToken { token ->
            apiClient.execute { fetchStateDerivation(token, request) }
        }
        // Only the server's delta is validated here; the local turn delta is merged in after this
        // check.
        derived.stateDelta.validate()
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
            runId = runId,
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
    private fun StateDeltaV1.withLocalRelationshipTurnDelta(
        relationship: JsonObject,
        userContent: String,
        assistantContent: String,
        emotionLabel: String,
    ): StateDeltaV1 {
        val turnDelta = RelationshipTurnDelta.buildTurnDelta(
            relationship = relationship,
            userMessage = userContent,
            assistantMessage = assistantContent,
            emotionLabel = emotionLabel,
            shareDepth = RelationshipTurnDelta.estimateShareDepth(userContent),
            timestamp = Instant.now().toString(),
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
            query = userContent,
            now = Instant.now(),
            vectors = vectors,
            queryVector = queryVector,
        )
    }


    /*
     * Reads one character's chat context from a per-user chat database and writes assistant replies
     * back to it. database() works out the current user from the session and opens that user's
     * database, and each loader takes that database as its first argument. The loaders return the
     * character's settings and skill files, one branch, its branch state and the recent turns, while
     * memoryVectors keeps stored embeddings in step with memory text. persistAssistant commits a reply
     * and then signals sync, so both happen in that order.
     */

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
        val skills = mutableMapOf<String, String>()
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
        val args = if (excludeMessageId != null) arrayOf(characterId, branchId, excludeMessageId, MAX_HISTORY.toString())
        else arrayOf(characterId, branchId, MAX_HISTORY.toString())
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
        val existing = store.documents(characterId, branchId, KIND_MEMORIES).associateBy { it.sourceId }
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
                    KIND_MEMORIES,
                    missing.mapIndexed { index, memory ->
                        VectorStore.Document(memory.id.toString(), memory.content, vectors[index])
                    },
                    Instant.now().toString(),
                )
            }
        }
        // Re-reads the store so newly written vectors are included, and documents whose source id
        // is not a Long are skipped.
        return store.documents(characterId, branchId, KIND_MEMORIES).mapNotNull { document ->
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

    /*
     * Sends the final inference snapshot with the caller's authorization through the repository's API
     * client and returns the raw Retrofit response unchanged.
     */
    private suspend fun requestAcceptedRun(
        authorization: String,
        finalSnapshot: InferenceSnapshotV1,
    ): Response<RunAcceptedV1> = apiClient.api.assistantRuns(authorization, finalSnapshot)

    /*
     * Sends a web search query through the slow API client and returns the raw Retrofit response.
     */
    /**
     * Queries are cut to 2000 characters, and a blank query is replaced by a fixed default term.
     */
    private suspend fun requestWebSearch(
        authorization: String,
        query: String,
    ): Response<SearchResponseV1> =
        apiClient.slowApi.searchWeb(
            authorization = authorization,
            request = SearchRequestV1(query = query.take(2000).ifBlank { "闲聊" }),
        )

    /*
     * Sends a state-derivation request through the slow API client and returns the raw Retrofit
     * response.
     */
    private suspend fun fetchStateDerivation(
        authorization: String,
        request: StateDerivationRequestV1,
    ): Response<StateDerivationResponseV1> = apiClient.slowApi.stateDerivations(authorization, request)

    /*
     * Wraps a character draft in a request body and sends it through the regular API client, returning
     * the unprocessed Retrofit response.
     */
    /**
     * Any HTTP status is left to the caller to handle.
     */
    private suspend fun requestCharacterDraft(
        authorization: String,
        draft: CharacterDraftDto,
    ): Response<CharacterDraftResponseDto> =
        apiClient.api.characterDraft(
            authorization = authorization,
            request = CharacterDraftRequestDto(draft = draft),
        )

    /*
     * Sends a character draft and returns the parsed response body instead of the raw response.
     */
    /**
     * The request goes through requestCharacterDraft, and apiClient.execute turns its Response into
     * the body.
     */
    private suspend fun executeCharacterDraft(
        authorization: String,
        draft: CharacterDraftDto,
    ): CharacterDraftResponseDto = apiClient.execute { requestCharacterDraft(authorization, draft) }

    /*
     * The value types the repository declares: snapshots of branch state and of a character, and a
     * per-branch record of the latest activity timestamps.
     */

    /** Immutable snapshot needed to rebuild a branch's state. */
    private data class BranchStateRow(
        val relationship: JsonObject,
        val emotion: JsonObject,
        val userProfile: JsonObject,
        /** State revision that produced this snapshot. */
        val revision: Long,
        /** Freeform notes as a JSON array. */
        val customNotes: JsonArray,
    )

    /**
     * Settings stay a raw JSON string rather than a parsed object, and the skill map keeps one
     * source per filename.
     */
    private data class CharacterRow(
        val displayName: String,
        val settingsJson: String,
        /** Skill .md sources keyed by filename. */
        val skillFiles: Map<String, String>,
    )

    /**
     * Per-(character, branch) snapshot of the latest user and assistant
     * timestamps.
     */
    data class LocalActivity(
        val characterId: String,
        val branchId: String,
        val lastUserAt: String?,
        val lastAssistantAt: String?,
    )
}
