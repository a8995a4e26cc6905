/*
 * Forks a chat branch so an assistant reply can be regenerated, all inside one database
 * transaction so the copies, sync queue entries and active-flag changes commit or roll back
 * together. It finds the current branch, then the reply, then the nearest user message before it,
 * all ordered by local_id. It copies the branch row, state, memories and the earlier messages into
 * a new branch and queues each for sync. Last, it makes the new branch the active one.
 */
package com.galvatia.product.android.chat.repo

import com.galvatia.product.android.chat.storage.ChatDatabase
import com.galvatia.product.android.sync.SyncStore
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray

// Forks the active branch just before the user message that led to the given assistant reply,
// activates the new branch and returns that user message's content so it can be sent again.
fun forkForRegeneration(database: ChatDatabase, characterId: String, assistantId: String): String = database.transaction {
    // ORDER BY active DESC puts an active branch first; if none is active, the lowest branch_num
    // wins. It throws when the character has no branches.
    val branchId = database.query(
        "SELECT id FROM branches WHERE character_id=? ORDER BY active DESC,branch_num LIMIT 1",
        arrayOf(characterId),
    ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else error("找不到当前对话") }
    val assistantLocalId = database.query(
        "SELECT local_id FROM messages WHERE character_id=? AND branch_id=? AND message_id=? AND role='assistant'",
        arrayOf(characterId, branchId, assistantId),
    ).use { cursor -> if (cursor.moveToFirst()) cursor.getLong(0) else error("找不到要重新生成的回复") }
    // This is the closest earlier user turn. If there is none, the reply is an opening message,
    // and the function throws.
    val source = database.query(
        "SELECT local_id,content,images_json FROM messages WHERE character_id=? AND branch_id=? AND role='user' AND local_id<? ORDER BY local_id DESC LIMIT 1",
        arrayOf(characterId, branchId, assistantLocalId.toString()),
    ).use { cursor ->
        if (!cursor.moveToFirst()) error("开场白不能重新生成")
        // A null images_json or an empty array counts as text only; any image aborts the fork.
        if (!cursor.isNull(2) && Json.parseToJsonElement(cursor.getString(2)).jsonArray.isNotEmpty()) error("图片消息暂不支持重新生成")
        Pair(cursor.getLong(0), cursor.getString(1))
    }
    val nextNumber = database.query("SELECT MAX(branch_num)+1 FROM branches WHERE character_id=?", arrayOf(characterId)).use {
        it.moveToFirst()
        it.getInt(0)
    }
    val newBranchId = "branch-${UUID.randomUUID()}"
    val now = Instant.now().toString()
    database.exec(
        "INSERT INTO branches(id,character_id,branch_num,title,parent_branch_id,forked_from_message_id,cleared_message_count,active,created_at,updated_at) SELECT ?,character_id,?,?,id,?,cleared_message_count,0,?,? FROM branches WHERE id=? AND character_id=?",
        arrayOf(newBranchId, nextNumber, "分支 $nextNumber", assistantId, now, now, branchId, characterId),
    )
    // Profile, relationship, notes and emotion carry over, but d7_revision restarts at 0 and no
    // deltas count as committed. If the parent has no state row, nothing is inserted.
    database.exec(
        "INSERT INTO branch_state(character_id,branch_id,user_profile_json,relationship_json,custom_notes_json,emotion_json,d7_revision,committed_delta_ids_json,updated_at) SELECT character_id,?,user_profile_json,relationship_json,custom_notes_json,emotion_json,0,'[]',? FROM branch_state WHERE character_id=? AND branch_id=?",
        arrayOf(newBranchId, now, characterId, branchId),
    )
    // Memories are copied whole, including their original created_at.
    database.exec(
        "INSERT INTO memories(character_id,branch_id,kind,content,emotion,importance,tags_json,memory_timestamp,created_at) SELECT character_id,?,kind,content,emotion,importance,tags_json,memory_timestamp,created_at FROM memories WHERE character_id=? AND branch_id=?",
        arrayOf(newBranchId, characterId, branchId),
    )
    // Copy only the history before the user message being regenerated.
    database.exec(
        "INSERT INTO messages(character_id,branch_id,message_id,turn_id,role,content,display_content,timestamp,origin,channel,images_json) SELECT character_id,?,message_id,turn_id,role,content,display_content,timestamp,origin,channel,images_json FROM messages WHERE character_id=? AND branch_id=? AND local_id<? ORDER BY local_id",
        arrayOf(newBranchId, characterId, branchId, source.first),
    )
    SyncStore.enqueueBranch(database, characterId, newBranchId)
    SyncStore.enqueueStateSnapshot(database, characterId, newBranchId)
    // The copied rows are read back from the new branch in local_id order, so each message is
    // queued in its original order.
    database.query(
        "SELECT message_id,turn_id,role,content,display_content,timestamp,origin,channel,images_json FROM messages WHERE character_id=? AND branch_id=? ORDER BY local_id",
        arrayOf(characterId, newBranchId),
    ).use { cursor ->
        while (cursor.moveToNext()) {
            // The image count is the JSON array length, or 0 when the column is null.
            val count = if (cursor.isNull(8)) 0 else Json.parseToJsonElement(cursor.getString(8)).jsonArray.size
            SyncStore.enqueueMessage(database, characterId, newBranchId, cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7), count)
        }
    }
    // Clearing every branch of the character first leaves exactly one active branch after the next
    // update.
    database.exec("UPDATE branches SET active=0 WHERE character_id=?", arrayOf(characterId))
    database.exec("UPDATE branches SET active=1 WHERE id=?", arrayOf(newBranchId))
    SyncStore.enqueueBranchActivation(database, characterId, newBranchId)
    // The user message itself was not copied because of the strict local_id<, so returning its
    // content lets the caller send it again on the new branch.
    source.second
}
