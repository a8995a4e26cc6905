/*
 * Deletes characters locally while recording the deletion for sync, and produces chat turns as
 * flows of ChatTurnEvent. Deletion runs as one database transaction: it reads the revision,
 * gathers image hashes, rewrites the outbox and tombstone, removes the row and drops orphaned
 * media, then signals sync after commit. The send variants all pass into the send overload that
 * takes text, images and a search flag. Regeneration forks the conversation first, and proactive
 * turns build a Stimulus from idle time and record a run before executing the turn on the IO
 * dispatcher.
 */
package com.galvatia.product.android.chat.repo

import com.galvatia.product.android.chat.media.PreparedImage
import com.galvatia.product.android.chat.protocol.Stimulus
import com.galvatia.product.android.chat.run.RunStore
import com.galvatia.product.android.chat.run.StoredRun
import com.galvatia.product.android.sync.SyncSignal
import com.galvatia.product.android.sync.SyncStore
import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * When syncSignal is null, changes are written without notifying anyone.
 */
class ChatRepository(private val syncSignal: SyncSignal? = null) {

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
     * re-emits every event from send with the id that forkForRegeneration returned.
     */
    fun regenerate(characterId: String, assistantId: String): Flow<ChatTurnEvent> = flow {
        val (database, _) = database()
        val userId = forkForRegeneration(database, characterId, assistantId)
        syncSignal?.notifyChange()
        send(characterId, userId).collect { emit(it) }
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
        val (database, scopeKey) = database()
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
                idleMinutes = idleMinutes,
                now = nowText,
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
                StoredRun(runId, characterId, branch.id, messageId, 1, "starting", null, 0, "", null, null),
                now.toString(),
            )
        }
        emit(ChatTurnEvent.Started(messageId, runId, 1, null))
        // Runs the turn with empty user text and the stimulus, and emits its events through this
        // flow's collector.
        executeRecordedTurn(
            this,
            database,
            scopeKey,
            characterId,
            character,
            branch,
            branchState,
            history,
            "",
            messageId,
            runId,
            1,
            false,
            stimulus,
        )
    }.flowOn(Dispatchers.IO)
}
