/*
 * The root of the UI. It follows the session state that the app's start restores: a connecting
 * spinner while restoring, the sign-in screen when logged out, a message with retry when credential
 * storage is unavailable, and when signed in the legal consent gate and then the main tabs
 * (characters, conversations, settings) with their sub-routes. The version of the legal documents a
 * user accepted is remembered in shared preferences, one entry per user id.
 */
package com.galvatia.product.android.ui

import android.app.Activity
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galvatia.product.android.AppContainer
import com.galvatia.product.android.R
import com.galvatia.product.android.chat.protocol.LegalDocumentsV1
import com.galvatia.product.android.session.SessionState
import com.galvatia.product.android.ui.account.AccountScreen
import com.galvatia.product.android.ui.appearance.AppBackground
import com.galvatia.product.android.ui.appearance.AppearanceScreen
import com.galvatia.product.android.ui.auth.AuthScreen
import com.galvatia.product.android.ui.auth.AuthViewModelFactory
import com.galvatia.product.android.ui.auth.logoutNotice
import com.galvatia.product.android.ui.chat.ChatRoot
import com.galvatia.product.android.ui.chat.ChatScreen
import com.galvatia.product.android.ui.design.AppIcons
import com.galvatia.product.android.ui.legal.AccountDeletionScreen
import com.galvatia.product.android.ui.legal.LegalConsentScreen
import com.galvatia.product.android.ui.legal.LegalDocumentScreen
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun TapestryRoot(container: AppContainer) {
    val session by container.sessionManager.state.collectAsState()
    when (val state = session) {
        SessionState.Restoring -> Waiting(stringResource(R.string.account_connecting))
        is SessionState.StorageUnavailable -> Column(
            Modifier.fillMaxSize().systemBarsPadding().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(stringResource(R.string.credential_storage_unavailable), style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
            Text(stringResource(R.string.credential_storage_help), textAlign = TextAlign.Center)
            Text(state.message, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
            Button(onClick = container::restoreSession) { Text(stringResource(R.string.retry)) }
        }
        is SessionState.LoggedOut -> AuthScreen(
            viewModel(factory = AuthViewModelFactory(container.authRepository, container.sessionManager, logoutNotice(state.reason))),
        )
        is SessionState.Active -> ConsentGate(container, state.identity.userId) { Main(container, state.offline) }
    }
}

/** A spinner over one line of text, centred. */
@Composable
private fun Waiting(text: String) {
    Column(
        Modifier.fillMaxSize().systemBarsPadding().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator()
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
    }
}

/**
 * Shows the legal documents until the user has accepted their current version. A version accepted
 * before lets the app go on at once (also offline); a newer version on the server asks again.
 * Declining finishes the activity, so the app does not go on and asks again at the next start.
 */
@Composable
private fun ConsentGate(container: AppContainer, userId: String, content: @Composable () -> Unit) {
    val context = LocalContext.current
    val preferences = remember { context.getSharedPreferences("legal_consent", Context.MODE_PRIVATE) }
    val scope = rememberCoroutineScope()
    var accepted by remember(userId) { mutableStateOf(preferences.getString(userId, null)) }
    var documents by remember(userId) { mutableStateOf<LegalDocumentsV1?>(null) }
    var failed by remember(userId) { mutableStateOf(false) }
    var attempt by remember(userId) { mutableIntStateOf(0) }
    LaunchedEffect(userId, attempt) {
        try {
            documents = container.legalRepository.documents()
            failed = false
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            failed = true
        }
    }
    val current = documents
    when {
        current != null && current.version != accepted -> LegalConsentScreen(
            documents = current,
            onAccept = {
                scope.launch {
                    try {
                        container.legalRepository.accept(current.version)
                        preferences.edit().putString(userId, current.version).apply()
                        accepted = current.version
                    } catch (exception: CancellationException) {
                        throw exception
                    } catch (_: Exception) {
                        // Accepting needs the network like loading does: show that, with retry.
                        documents = null
                        failed = true
                    }
                }
            },
            onDecline = { (context as? Activity)?.finish() },
        )
        accepted != null -> content()
        failed -> Column(
            Modifier.fillMaxSize().systemBarsPadding().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(stringResource(R.string.legal_network_required), textAlign = TextAlign.Center)
            Button(onClick = { attempt++ }) { Text(stringResource(R.string.retry)) }
        }
        else -> Waiting(stringResource(R.string.loading))
    }
}

/**
 * The three main tabs under a bottom navigation bar, on the app background. The bar shows on the
 * conversations and settings tabs and on the characters tab's home list; an open conversation or
 * the character editor takes the whole screen. Settings opens sub-routes; system back leaves them.
 */
@Composable
private fun Main(container: AppContainer, offline: Boolean) {
    val appearance by container.appearanceStore.state.collectAsState()
    val tabs = remember {
        listOf(
            MainTab("characters", R.string.nav_characters, AppIcons.characters),
            MainTab("conversations", R.string.nav_conversations, AppIcons.conversations),
            MainTab("settings", R.string.nav_settings, AppIcons.settings),
        )
    }
    var route by rememberSaveable { mutableStateOf(tabs.first().route) }
    // "appearance", "privacy", "terms" or "deletion"; null on the tabs.
    var subRoute by rememberSaveable { mutableStateOf<String?>(null) }
    var chat by remember { mutableStateOf<ChatScreen>(ChatScreen.Home) }
    BackHandler(subRoute != null) { subRoute = null }
    when (subRoute) {
        "appearance" -> AppearanceScreen(container) { subRoute = null }
        "privacy", "terms" -> LegalDocumentScreen(container, subRoute == "privacy") { subRoute = null }
        "deletion" -> AccountDeletionScreen(container) { subRoute = null }
        else -> AppBackground(appearance, container.appearanceStore.globalBackgroundFile().takeIf { it.isFile }) {
            Scaffold(
                containerColor = Color.Transparent,
                contentWindowInsets = WindowInsets(0),
                bottomBar = {
                    if (route != "characters" || chat == ChatScreen.Home) {
                        NavigationBar {
                            tabs.forEach { tab ->
                                NavigationBarItem(
                                    selected = route == tab.route,
                                    onClick = { route = tab.route },
                                    icon = { Icon(tab.icon, contentDescription = null) },
                                    label = { Text(stringResource(tab.label)) },
                                )
                            }
                        }
                    }
                },
            ) { padding ->
                Column(Modifier.fillMaxSize().padding(padding)) {
                    if (offline) {
                        Surface(color = MaterialTheme.colorScheme.secondaryContainer) {
                            Text(
                                stringResource(R.string.offline_read_only),
                                Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 16.dp, vertical = 6.dp),
                                color = MaterialTheme.colorScheme.onSecondaryContainer,
                                style = MaterialTheme.typography.labelLarge,
                            )
                        }
                    }
                    // Under the banner the screens' own top bars need no status-bar inset.
                    Box(Modifier.weight(1f).then(if (offline) Modifier.consumeWindowInsets(WindowInsets.statusBars) else Modifier)) {
                        when (route) {
                            "characters" -> ChatRoot(container, chat) { chat = it }
                            "conversations" -> ConversationList(container) { characterId ->
                                chat = ChatScreen.Conversation(characterId)
                                route = "characters"
                            }
                            else -> AccountScreen(
                                container,
                                onOpenAppearance = { subRoute = "appearance" },
                                onOpenLegal = { privacy -> subRoute = if (privacy) "privacy" else "terms" },
                                onDeleteAccount = { subRoute = "deletion" },
                            )
                        }
                    }
                }
            }
        }
    }
}
