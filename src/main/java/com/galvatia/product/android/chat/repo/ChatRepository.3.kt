/*
 * Stores chat characters and their branches in a local database and keeps sync entries in step
 * with every write. Each write method runs on Dispatchers.IO and gets the database through
 * database(). It then does all its SQL and the matching SyncStore calls inside one
 * database.transaction block. Only after that block returns does it call
 * syncSignal.notifyChange(). Branch activation is kept exclusive: createBranch clears the other
 * active flags before it inserts its own branch, and deleteBranch passes activation on when the
 * active branch is removed. createCharacter writes skill_files that characterDraft reads back, and
 * fillDraft is the only method that makes a request, done under the session's access token.
 */
package com.galvatia.product.android.chat.repo

import android.content.Context
import com.galvatia.product.android.chat.character.CharacterDraftCompiler
import com.galvatia.product.android.chat.character.CharacterDraftDto
import com.galvatia.product.android.chat.character.CharacterDraftParser
import com.galvatia.product.android.chat.character.mergedWith
import com.galvatia.product.android.network.ProtocolFailure
import com.galvatia.product.android.session.SessionManager
import com.galvatia.product.android.sync.SyncSignal
import com.galvatia.product.android.sync.SyncStore
import java.time.Instant
import java.util.UUID
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * syncSignal may be null, in which case every write skips its change notification but still makes
 * its SyncStore calls.
 */
class ChatRepository(
    private val context: Context,
    internal val sessionManager: SessionManager,
    internal val syncSignal: SyncSignal?,
) {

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

    suspend fun createBranch(
        characterId: String,
        title: String,
    ): ChatBranch = withContext(Dispatchers.IO) {
        val (database, _) = database()
        val id = "branch-${UUID.randomUUID().toString().take(8)}"
        val now = Instant.now().toString()
        // Example: a title of three spaces becomes the default title, and a 60-character title is
        // trimmed and then cut to its first 42 characters.
        val finalTitle = title.trim().ifBlank { "新分支" }.take(42)
        var created: ChatBranch? = null
        database.transaction {
            // Example: existing numbers 1, 2 and 4 give 5, and a character with no branches gets
            // COALESCE(NULL,0)+1 = 1.
            val next = database.query(
                "SELECT COALESCE(MAX(branch_num),0)+1 FROM branches WHERE character_id=?",
                arrayOf(characterId),
            ).use { cursor -> if (cursor.moveToFirst()) cursor.getInt(0) else 1 }
            // Clearing every active flag first leaves the new row as the character's only active
            // branch.
            database.exec(
                "UPDATE branches SET active=0, updated_at=? WHERE character_id=? AND active=1",
                arrayOf(now, characterId),
            )
            database.exec(
                """
                    INSERT INTO branches(
                      id,character_id,branch_num,title,parent_branch_id,forked_from_message_id,
                      cleared_message_count,active,created_at,updated_at
                    ) VALUES (?,?,?,?,NULL,NULL,0,1,?,?)
                    """.trimIndent(),
                arrayOf<Any?>(id, characterId, next, finalTitle, now, now),
            )
            SyncStore.enqueueBranch(database, characterId, id)
            // Seeds the branch with the same initial state that createCharacter writes: an empty
            // profile, stage STRANGER, empty notes and delta lists, and revision 0. OR REPLACE
            // overwrites any leftover row for this character and branch.
            database.exec(
                """
                    INSERT OR REPLACE INTO branch_state(
                      character_id,branch_id,user_profile_json,relationship_json,custom_notes_json,
                      emotion_json,d7_revision,committed_delta_ids_json,updated_at
                    ) VALUES (?,?, '{}','{"stage":"STRANGER"}','[]','{}',0,'[]',?)
                    """.trimIndent(),
                arrayOf<Any?>(characterId, id, now),
            )
            SyncStore.enqueueStateSnapshot(database, characterId, id)
            SyncStore.enqueueBranchActivation(database, characterId, id)
            // Assigned inside the block, so it holds a value only if the block ran to its end.
            created = ChatBranch(id, finalTitle, next, null, active = true, messageCount = 0)
        }
        syncSignal?.notifyChange()
        // Null here means the transaction block returned without reaching that assignment.
        created ?: throw ChatPersistenceCorruptionException("分支没有创建成功")
    }

    suspend fun fillDraft(draft: CharacterDraftDto): CharacterDraftDto = withContext(Dispatchers.IO) {
        // fillDraftRequest runs inside withAccessToken, which supplies the session token for the
        // request.
        val filled = sessionManager.withAccessToken { fillDraftRequest(draft) }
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

}
