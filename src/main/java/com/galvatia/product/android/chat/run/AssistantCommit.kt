package com.galvatia.product.android.chat.run

import com.galvatia.product.android.chat.repo.ChatMessage
import com.galvatia.product.android.chat.storage.ChatDatabase
import com.galvatia.product.android.network.ProtocolFailure
import com.galvatia.product.android.sync.SyncStore

// Stores the assistant message of a streaming run once and links it to the run record.
fun commitAssistant(database: ChatDatabase, characterId: String, branchId: String, runId: String, message: ChatMessage, origin: String = "user") = database.transaction {
    val run = RunStore.get(database, runId) ?: throw ProtocolFailure("missing run record")
    if (run.characterId != characterId || run.branchId != branchId || run.assistantMessageId != null && run.assistantMessageId != message.messageId || run.status != "streaming") throw ProtocolFailure("assistant run record mismatch")
    val exists = database.query("SELECT 1 FROM messages WHERE character_id = ? AND branch_id = ? AND message_id = ? LIMIT 1", arrayOf(characterId, branchId, message.messageId)).use { it.moveToFirst() }
    if (!exists) {
        database.exec("INSERT INTO messages(character_id, branch_id, message_id, turn_id, role, content, display_content, timestamp, origin, channel, images_json) VALUES (?,?,?,?,?,?,?,?,?,?,?)", arrayOf(characterId, branchId, message.messageId, runId, "assistant", message.content, message.displayContent, message.timestamp, origin, "main", "[]"))
        SyncStore.enqueueMessage(database, characterId, branchId, message.messageId, runId, "assistant", message.content, message.displayContent, message.timestamp)
    }
    database.exec("UPDATE run_records SET assistant_message_id=?,updated_at=? WHERE run_id=?", arrayOf(message.messageId, message.timestamp, runId))
}
