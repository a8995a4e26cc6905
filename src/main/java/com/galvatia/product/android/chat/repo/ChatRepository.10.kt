/*
 * Queries a local chat database on the IO dispatcher and makes server calls with the session's
 * access token. conversation picks a character's branch and loads its newest page of messages, and
 * olderMessages reselects that branch and continues below a local_id the caller passes in. Paging
 * therefore chains by passing back the localId of the oldest message already held. Pages come back
 * oldest first, with a flag saying whether older rows remain. Remote failures are absorbed:
 * cancelling a run swallows errors, and a failed search becomes a skipped result.
 */
package com.galvatia.product.android.chat.repo

import com.galvatia.product.android.chat.prompt.PromptHistoryMessage
import com.galvatia.product.android.chat.protocol.SearchResponseV1
import com.galvatia.product.android.chat.storage.ChatDatabase
import com.galvatia.product.android.network.ApiClient
import com.galvatia.product.android.network.ApiException
import com.galvatia.product.android.session.SessionManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Reads chat data from the local database (a message, the history before a
// message, a conversation, a page of older messages and an image), and runs a
// web search through the session.
class ChatRepository(
    private val sessionManager: SessionManager,
    private val apiClient: ApiClient
) {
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
        arrayOf(characterId, branchId, characterId, branchId, messageId, "40")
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

    suspend fun cancelRun(runId: String) {
        withContext(Dispatchers.IO) {
            // Any failure of the cancel request is caught and discarded, so callers get no sign of
            // whether the run was cancelled.
            runCatching {
                sessionManager.withAccessToken { token ->
                    apiClient.execute { cancelRunRequest(token, runId) }
                }
            }
        }
    }

    suspend fun conversation(characterId: String, limit: Int = 200): ChatConversation =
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
        limit: Int = 200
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
                        imageRefs = parseImageRefs(cursor.getString(6)),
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
                apiClient.execute { webSearchRequest(token, query) }
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that coroutine cancellation still propagates instead of
            // being turned into a skipped search.
            throw error
        } catch (error: Exception) {
            // An ApiException with code SEARCH_BUSY yields "busy", one with QUOTA_EXCEEDED yields
            // "quota", and any other failure, including non-API exceptions, yields "error".
            SearchResponseV1(
                skippedReason = when ((error as? ApiException)?.error?.code) {
                    "SEARCH_BUSY" -> "busy"
                    "QUOTA_EXCEEDED" -> "quota"
                    else -> "error"
                }
            )
        }

}
