/*
 * Deletes one episodic memory, picked by the captured memory's id, from one character through the
 * repository, suspending until that call returns.
 */
package com.galvatia.product.android.ui.chat

import com.galvatia.product.android.chat.repo.ChatEpisodicMemory
import com.galvatia.product.android.chat.repo.ChatRepository

internal class DeleteMemoryInIo(
    private val repository: ChatRepository,
    private val characterId: String,
    private val memory: ChatEpisodicMemory
) {
    /**
     * Does not switch threads itself; DeleteMemoryFlow runs it inside Dispatchers.IO.
     */
    suspend operator fun invoke() {
        repository.deleteMemory(characterId, memory.id)
    }
}
