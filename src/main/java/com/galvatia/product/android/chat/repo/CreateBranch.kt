/*
 * Runs the whole fork in one database transaction: it picks a parent branch, copies that parent's
 * rows into the new branch with INSERT ... SELECT, and then moves the active flag to the new
 * branch. Each copied record is queued with SyncStore inside the same transaction. The sync signal
 * fires only after the transaction block returns.
 */
package com.galvatia.product.android.chat.repo

import com.galvatia.product.android.sync.SyncStore
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray

/** Forks the character's active (or first) branch into a new branch, copies its state, memories and messages, and makes it active. */
suspend fun ChatRepository.createBranch(title: String, characterId: String): ChatBranch {
    // Blank or whitespace-only titles fall back to a fixed default, and longer titles are cut to
    // 256 characters.
    val normalizedTitle = title.trim().ifEmpty { "新分支" }.take(256)
    val (database) = database()
    return database.transaction {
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
