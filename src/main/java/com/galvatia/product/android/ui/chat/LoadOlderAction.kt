/*
 * Loads an older page of one character's messages as a () -> Unit. Each call gives
 * loadOlderMessages the list scroll state, coroutine scope and repository. It also passes the
 * shared state holders for loading, has-more, messages, auto-scroll suppression, page limit and
 * errors, so results and progress flow back to the screen through them.
 */
package com.galvatia.product.android.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.galvatia.product.android.chat.repo.ChatMessage
import com.galvatia.product.android.chat.repo.ChatRepository
import kotlinx.coroutines.CoroutineScope

/**
 * This class captures no plain Boolean flags, unlike the send and retry actions. Every changing
 * value is a state holder, so one instance stays current as long as the holders it was given
 * remain the ones the screen uses.
 */
internal class LoadOlderAction(
    private val listState: LazyListState,
    private val scope: CoroutineScope,
    private val loadingOlder: MutableState<Boolean>,
    private val hasMore: MutableState<Boolean>,
    private val messages: MutableState<List<ChatMessage>>,
    private val repository: ChatRepository,
    private val characterId: String,
    private val suppressAutoScroll: MutableState<Boolean>,
    private val pageLimit: MutableIntState,
    private val mediaError: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        loadOlderMessages(
            listState = listState,
            scope = scope,
            loadingOlder = loadingOlder,
            hasMore = hasMore,
            messages = messages,
            repository = repository,
            characterId = characterId,
            suppressAutoScroll = suppressAutoScroll,
            pageLimit = pageLimit,
            mediaError = mediaError,
        )
    }
}
