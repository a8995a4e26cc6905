/*
 * Fetches one character's conversation from the repository, using a message limit derived from
 * shared page-limit state.
 */
package com.galvatia.product.android.ui.chat

import androidx.compose.runtime.MutableIntState
import com.galvatia.product.android.chat.repo.ChatConversation
import com.galvatia.product.android.chat.repo.ChatRepository
import kotlin.math.max

// Loads at least 200 messages, more once the page limit has grown past that.
internal class LoadConversation(
    private val repository: ChatRepository,
    private val characterId: String,
    private val pageLimit: MutableIntState
) {
    suspend operator fun invoke(): ChatConversation {
        // The limit is read on every call, so if pageLimit is 50 the request asks for 200, and if
        // it is 350 the request asks for 350.
        return repository.conversation(characterId, max(200, pageLimit.intValue))
    }
}
