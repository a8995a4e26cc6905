/*
 * Serves chat data from a local database: characters, recent conversations and each character's
 * branches, plus branch switching and renaming. Reads run on the IO dispatcher and turn cursor
 * rows into model objects. Each write runs in one transaction that changes the branch rows and
 * enqueues a matching SyncStore entry, so the local change and its pending sync commit or roll
 * back together. After the commit, the optional sync signal is notified so queued work can be
 * picked up.
 */
package com.galvatia.product.android.chat.repo

import com.galvatia.product.android.chat.net.ChatStreamClient
import com.galvatia.product.android.chat.pipeline.TurnPreparer
import com.galvatia.product.android.chat.run.BranchStateQueue
import com.galvatia.product.android.chat.storage.ChatDatabaseProvider
import com.galvatia.product.android.chat.vector.EmbeddingService
import com.galvatia.product.android.network.ApiClient
import com.galvatia.product.android.session.SessionManager
import com.galvatia.product.android.session.SessionState
import com.galvatia.product.android.sync.SyncSignal
import com.galvatia.product.android.sync.SyncStore
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * syncSignal may be null, in which case writes still enqueue sync entries but nothing is notified.
 */
class ChatRepository(
    private val databases: ChatDatabaseProvider,
    internal val sessionManager: SessionManager,
    internal val apiClient: ApiClient,
    private val streamClient: ChatStreamClient,
    internal val syncSignal: SyncSignal? = null,
    internal val clock: () -> Long = { System.currentTimeMillis() }
) {

    private val statePausedUntil = ConcurrentHashMap<String, Long>()
    private val stateQueue = BranchStateQueue()
    private val turnPreparer = TurnPreparer(apiClient, sessionManager)
    private val embeddingService = EmbeddingService(apiClient, sessionManager)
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
                    if (!cursor.moveToFirst()) error("找不到这个分支".toString())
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

    suspend fun renameBranch(characterId: String, branchId: String, title: String) {
        withContext(Dispatchers.IO) {
            // Trimming happens before the emptiness check, so a whitespace-only title fails
            // require with IllegalArgumentException before the database is touched.
            val cleanTitle = title.trim()
            require(cleanTitle.isNotEmpty()) { "名字不能为空" }
            val db = database().first
            val updatedAt = Instant.now().toString()
            db.transaction {
                // Matching on both id and character_id means a branch id belonging to another
                // character updates no row.
                db.exec(
                    "UPDATE branches SET title=?,updated_at=? WHERE id=? AND character_id=?",
                    arrayOf(cleanTitle, updatedAt, branchId, characterId)
                )
                SyncStore.enqueueBranchRename(db, characterId, branchId, cleanTitle)
            }
            syncSignal?.notifyChange()
        }
    }

    private companion object {
        const val ATTEMPT_ID = 1
        const val CHECKPOINT_INTERVAL_MS = 250L
        const val CHECKPOINT_TEXT_CHARS = 1024
        const val MAX_ATTEMPT_ID = 1000
        const val MAX_HISTORY = 40
        const val MAX_REPLAY_ATTEMPTS = 3
        const val MAX_USER_MESSAGE = 20000
        const val PAGE_SIZE = 200
        const val STATE_PAUSE_MILLIS = 300000L

        // Server error codes meaning the run's stream buffer can no longer be replayed.
        val BUFFER_GONE_CODES: Set<String> = setOf("RUN_BUFFER_EXPIRED", "RUN_BUFFER_UNAVAILABLE")
    }
}
