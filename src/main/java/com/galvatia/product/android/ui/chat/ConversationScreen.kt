// Placeholder until issue 9's screen lands.
package com.galvatia.product.android.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import com.galvatia.product.android.AppContainer
import com.galvatia.product.android.chat.character.CharacterDraftException
import com.galvatia.product.android.ui.design.MobileTopBar
import com.galvatia.product.android.ui.userMessage

@Composable
fun ConversationScreen(container: AppContainer, characterId: String, drafts: ChatDraftViewModel, onBack: () -> Unit, onEditCharacter: () -> Unit) {
    val name by produceState("", characterId) { value = container.chatRepository.displayName(characterId).orEmpty() }
    MobileTopBar(name, onBack)
}

/**
 * The text shown for a failure: local rule failures (a missing character, a main branch that can't
 * be deleted, a draft the compiler refuses) carry their own wording; server, network and session
 * failures are worded by their kind.
 */
internal fun Exception.friendly(): String = when (this) {
    is IllegalStateException, is IllegalArgumentException, is CharacterDraftException -> message ?: userMessage(this)
    else -> userMessage(this)
}
