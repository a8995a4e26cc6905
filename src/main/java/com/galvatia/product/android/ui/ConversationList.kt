/*
 * The conversations tab: each character's latest message, newest first, with its time; a tap opens
 * that character's conversation. Reloads whenever sync brings changes.
 */
package com.galvatia.product.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.galvatia.product.android.AppContainer
import com.galvatia.product.android.R
import com.galvatia.product.android.chat.repo.RecentConversation
import com.galvatia.product.android.chat.repo.messageClock
import com.galvatia.product.android.chat.repo.messageDayKey
import com.galvatia.product.android.chat.repo.messageDayLabel
import com.galvatia.product.android.ui.design.MobileTopBar
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.CancellationException

@Composable
fun ConversationList(container: AppContainer, onOpen: (characterId: String) -> Unit) {
    val syncChanges by container.syncSignal.changes.collectAsState()
    var attempt by remember { mutableIntStateOf(0) }
    var conversations by remember { mutableStateOf<List<RecentConversation>?>(null) }
    var failed by remember { mutableStateOf(false) }
    LaunchedEffect(attempt, syncChanges) {
        failed = false
        try {
            conversations = container.chatRepository.recentConversations()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            failed = true
        }
    }

    Column(Modifier.fillMaxSize()) {
        MobileTopBar(stringResource(R.string.nav_conversations))
        val list = conversations
        when {
            failed && list == null -> ListMessage(stringResource(R.string.read_failed)) {
                Button(onClick = { attempt++ }) { Text(stringResource(R.string.retry)) }
            }
            list == null -> Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                CircularProgressIndicator()
                Text(stringResource(R.string.loading), Modifier.padding(top = 12.dp))
            }
            list.isEmpty() -> ListMessage(stringResource(R.string.conversations_empty))
            else -> LazyColumn(Modifier.fillMaxSize()) {
                items(
                    count = list.size,
                    key = ConversationListKeyLookup({ it.characterId }, list),
                    contentType = ConversationListContentTypeLookup(ConversationListNoContentType, list),
                ) { index ->
                    ConversationListItemContent(list, container, onOpen)(this, index)
                }
            }
        }
    }
}

/** One conversation: avatar, name, the time of the last message (the clock today, else the day), and the message. */
@Composable
internal fun ConversationRow(conversation: RecentConversation, avatarFile: File?, onClick: () -> Unit) {
    val time = if (messageDayKey(conversation.timestamp) == LocalDate.now()) {
        messageClock(conversation.timestamp)
    } else {
        messageDayLabel(conversation.timestamp).orEmpty()
    }
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CharacterAvatar(conversation.displayName, rememberAvatar(avatarFile), 48)
            Column(Modifier.weight(1f).padding(start = 14.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = conversation.displayName,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        text = time,
                        modifier = Modifier.padding(start = 8.dp),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Text(
                    text = conversation.lastMessage,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        HorizontalDivider(Modifier.padding(start = 78.dp), color = MaterialTheme.colorScheme.outlineVariant)
    }
}
