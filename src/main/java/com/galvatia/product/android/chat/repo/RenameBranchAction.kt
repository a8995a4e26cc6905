/*
 * Renames a branch. The title is trimmed and length-checked, then the title update and the sync
 * enqueue run in one database transaction, and after that the sync signal is notified.
 */
package com.galvatia.product.android.chat.repo

import com.galvatia.product.android.chat.storage.ChatDatabase
import com.galvatia.product.android.sync.SyncStore

internal class RenameBranchAction(
    private val title: String,
    private val repository: ChatRepository,
    private val branchId: String,
    private val characterId: String,
) {
    suspend operator fun invoke() {
        val clean = title.trim()
        require(clean.length in 1..256) { "分支名称需要在 1–256 字之间" }
        val database = repository.database().first
        database.transaction { database.updateBranchTitle(branchId, characterId, clean) }
        // Notification runs only after the transaction block returns, and it is skipped when no
        // sync signal is set.
        repository.syncSignal?.notifyChange()
    }

    private fun ChatDatabase.updateBranchTitle(
        branchId: String,
        characterId: String,
        title: String,
    ) {
        val id = branchId
        val num = query("SELECT branch_num FROM branches WHERE id=? AND character_id=? LIMIT 1", arrayOf(id, characterId)).use { cursor ->
            if (cursor.moveToFirst()) cursor.getInt(0) else throw IllegalStateException("找不到这个分支")
        }
        // Only branches with branch_num above 1 can be renamed.
        check(num > 1) { "主分支不能重命名" }
        exec("UPDATE branches SET title=?,updated_at=? WHERE id=?", arrayOf(title, java.time.Instant.now().toString(), id))
        // The sync enqueue shares the transaction with the title update.
        SyncStore.enqueueBranch(this, characterId, id)
    }
}
