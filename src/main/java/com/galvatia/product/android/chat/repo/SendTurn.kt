/*
 * Records one user turn locally and then runs it. Input is checked first, and the character,
 * branch, history and branch state are loaded. Images, a run record, the message row and a sync
 * entry are then written inside one transaction block. Only after that is sync signalled, Started
 * emitted and executeRecordedTurn called.
 */
package com.galvatia.product.android.chat.repo

import com.galvatia.product.android.chat.media.ChatImageRef
import com.galvatia.product.android.chat.media.PreparedImage
import com.galvatia.product.android.chat.run.RunStore
import com.galvatia.product.android.chat.run.StoredRun
import com.galvatia.product.android.sync.SyncStore

import java.time.Instant
import java.util.UUID

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

suspend fun ChatRepository.sendTurn(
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
    require(message.length <= 20_000) { "消息太长了" }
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
    val json = Json
    val imagesJson = json.encodeToString(ListSerializer(ChatImageRef.serializer()), images.map { it.ref })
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
            StoredRun(runId, characterId, branch.id, messageId, 1, "starting", null, 0, "", null, null),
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
    collector.emit(ChatTurnEvent.Started(messageId, runId, 1, message))
    executeRecordedTurn(
        collector, database, ownerUserId, characterId, character, branch, branchState, history,
        message, messageId, runId, 1, webSearch, null,
    )
}
