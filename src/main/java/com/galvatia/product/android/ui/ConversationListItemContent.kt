/*
 * Draws one recent-conversation row by index. The avatar comes from the conversation's character
 * id and is kept only when it points to an existing file.
 */
package com.galvatia.product.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.galvatia.product.android.AppContainer
import com.galvatia.product.android.chat.repo.RecentConversation

import java.io.File

internal class ConversationListItemContent(
    private val items: List<RecentConversation>,
    private val container: AppContainer,
    private val onOpen: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val conversation = items[index]
        val avatarFile = container.appearanceStore.avatarFile(conversation.characterId)
        ConversationRow(
            conversation = conversation,
            avatarFile = avatarFile.takeIf(File::isFile),
            onClick = remember(onOpen, conversation) { ConversationOpenAction(onOpen, conversation) },
        )
    }
}
