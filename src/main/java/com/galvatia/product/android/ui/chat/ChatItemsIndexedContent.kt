/*
 * Renders one chat list row: an optional time divider, then a message bubble whose regenerate,
 * resend and speak actions are each either a lambda or null. Which actions appear depends on the
 * message role, the sending and offline flags, and the current run's retry target. The class holds
 * the list, the shared Compose state holders, the coordinator and the repositories, and its invoke
 * is called once per item index. Speech state is shared by all rows, so only the row whose id
 * matches the busy id shows as busy.
 */
package com.galvatia.product.android.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

import com.galvatia.product.android.chat.repo.ChatMessage
import com.galvatia.product.android.chat.repo.ChatRepository
import com.galvatia.product.android.chat.repo.messageTimeLabel
import com.galvatia.product.android.chat.repo.shouldShowTimeDivider
import com.galvatia.product.android.chat.run.ChatRunCoordinator
import com.galvatia.product.android.chat.run.ChatRunView
import com.galvatia.product.android.chat.voice.SpeechPhase
import com.galvatia.product.android.chat.voice.VoiceRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Bundles everything a row needs, so one instance can serve every index of the same list.
 */
internal class ChatItemsIndexedContent(
    private val items: List<ChatMessage>,
    private val messagesState: MutableState<List<ChatMessage>>,
    private val sending: Boolean,
    private val offline: Boolean,
    private val coordinator: ChatRunCoordinator,
    private val characterId: String,
    private val run: ChatRunView,
    private val ttsBusyMessageState: MutableState<String?>,
    private val activeTtsJobState: MutableState<Job?>,
    private val voiceRepository: VoiceRepository,
    private val userId: String,
    private val speechPhaseState: MutableState<SpeechPhase>,
    private val scope: CoroutineScope,
    private val ttsErrorState: MutableState<String?>,
    private val repository: ChatRepository,
) {
    /**
     * Takes the lazy item scope and index in the shape a lazy list's indexed item content expects.
     */
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val message = items[index]
        // The neighbour comes from the state list rather than from items, and the first row gets
        // null.
        val previous = messagesState.value.getOrNull(index - 1)
        val previousTimestamp = previous?.timestamp
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
        // The previous message's timestamp is compared with this one, so the first row passes null
        // as the earlier value.
        if (shouldShowTimeDivider(previousTimestamp, message.timestamp)) {
            TimeDivider(messageTimeLabel(message.timestamp) ?: "")
        }
        MessageBubble(
            message = message,
            repository = repository,
            characterId = characterId,
            // Regenerating is only offered when the preceding user turn is plain text.
            onRegenerate =
                if (!sending && !offline && message.role == "assistant") {
                    // Takes messages up to this one and finds the last user turn among them; for
                    // [u1, a1, u2 with an image, a2], a2 finds u2 and gets no regenerate action.
                    val previousUser =
                        messagesState.value
                            .takeWhile { it.messageId != message.messageId }
                            .lastOrNull { it.role == "user" }
                    // If the message id is absent, takeWhile keeps the whole list, so the search
                    // falls back to the last user message overall.
                    if (previousUser != null && previousUser.images.isEmpty() && previousUser.content.isNotBlank()) {
                        RegenerateAction(coordinator, characterId, message)
                    } else {
                        null
                    }
                } else {
                    null
                },
            onResend =
                if (run.retry?.clientMessageId == message.messageId && !sending && !offline) {
                    // Checks the captured flags again before asking the coordinator to retry for
                    // this character.
                    RetryPendingAction(sending, offline, coordinator, characterId)
                } else {
                    null
                },
            onSpeak =
                if (message.role == "assistant") {
                    // Only assistant rows can speak; the busy message id, active job, phase and
                    // error holders let speakMessage update state that every row reads.
                    SpeakMessageAction(
                        message = message,
                        voiceRepository = voiceRepository,
                        userId = userId,
                        scope = scope,
                        ttsBusyMessage = ttsBusyMessageState,
                        activeTtsJob = activeTtsJobState,
                        speechPhase = speechPhaseState,
                        characterId = characterId,
                        ttsError = ttsErrorState,
                        repository = repository,
                    )
                } else {
                    null
                },
            speechBusy = ttsBusyMessageState.value == message.messageId,
            speechPhase = speechPhaseState.value,
        )
        }
    }
}
