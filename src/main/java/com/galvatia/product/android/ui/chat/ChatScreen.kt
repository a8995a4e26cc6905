package com.galvatia.product.android.ui.chat

/** Which of the chat screens is showing. */
sealed interface ChatScreen {
    data object Home : ChatScreen

    /**
     * Holds the id of the character whose conversation is open.
     */
    data class Conversation(val characterId: String) : ChatScreen

    data object Create : ChatScreen

    /** Holds the id of the character whose editor is open. */
    data class Edit(val characterId: String) : ChatScreen
}
