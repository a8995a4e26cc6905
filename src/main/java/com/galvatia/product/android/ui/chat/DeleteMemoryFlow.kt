/*
 * Deletes a memory and then reloads that character's memory summary, running each step on the IO
 * dispatcher and publishing the results to Compose state. The summary is fetched only after the
 * delete completes, so it reflects the removal.
 */
package com.galvatia.product.android.ui.chat

import androidx.compose.runtime.MutableState
import com.galvatia.product.android.chat.repo.ChatEpisodicMemory
import com.galvatia.product.android.chat.repo.ChatMemorySummary
import com.galvatia.product.android.chat.repo.ChatRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DeleteMemoryFlow(
    private val repository: ChatRepository,
    private val characterId: String,
    private val memory: ChatEpisodicMemory,
    private val memorySummary: MutableState<ChatMemorySummary?>,
    private val memoryError: MutableState<String?>,
    private val deletingMemory: MutableState<Long?>
) {
    suspend fun run() {
        try {
            withContext(Dispatchers.IO) { DeleteMemoryInIo(repository, characterId, memory).invoke() }
            // Reload the summary after the delete
            val refreshed = withContext(Dispatchers.IO) { FetchMemorySummary(repository, characterId).invoke() }
            // This write runs after withContext returns, so it happens on the caller's context
            // rather than on IO.
            memorySummary.value = refreshed
        } catch (error: Exception) {
            // If either step throws, the previous summary stays in place and only the error text
            // changes.
            memoryError.value = error.friendly()
        } finally {
            // Cleared on success and failure alike, so the in-progress marker for this memory
            // never stays set.
            deletingMemory.value = null
        }
    }
}
