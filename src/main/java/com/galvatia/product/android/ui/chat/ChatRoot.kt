/*
 * The characters tab: the character list (Home), a character's conversation, and the character
 * editor that creates a character or edits one. The screen shown is hoisted into ChatScreen, so the
 * conversations tab can open a conversation here. Also the editor's save and AI-fill handlers.
 */
package com.galvatia.product.android.ui.chat

import android.content.res.Resources
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galvatia.product.android.AppContainer
import com.galvatia.product.android.R
import com.galvatia.product.android.chat.character.CharacterDraftDto
import com.galvatia.product.android.chat.repo.CharacterAiSettings
import com.galvatia.product.android.chat.repo.ChatCharacter
import com.galvatia.product.android.chat.repo.ChatRepository
import com.galvatia.product.android.chat.voice.VoicePresets
import com.galvatia.product.android.ui.CharacterAvatar
import com.galvatia.product.android.ui.CharacterList
import com.galvatia.product.android.ui.appearance.AppearanceStore
import com.galvatia.product.android.ui.design.MobileTopBar
import com.galvatia.product.android.ui.design.decodeBitmapOrNull
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The shared Text lambdas of the chat screens. */
private val Labels = ComposableSingletonsChatRootKt

/**
 * Routes the characters tab among four screens, all hoisted into the caller: the list, a
 * conversation, the editor in create mode and the editor in edit mode. Every move goes through
 * onScreen, so the tab holds no screen state of its own except where the editor should return to.
 */
@Composable
fun ChatRoot(container: AppContainer, screen: ChatScreen, onScreen: (ChatScreen) -> Unit) {
    // Activity-scoped, so composer drafts outlive the conversation screen.
    val drafts = viewModel<ChatDraftViewModel>()
    // The editor opened from a conversation returns to it; opened from the list, to the list.
    var editFromConversation by rememberSaveable { mutableStateOf(false) }
    // The back target is worked out when back fires. An Edit screen opened from a conversation
    // returns to Conversation with the same characterId. Every other case, including Create and an
    // Edit opened from the list, returns to Home.
    val back: () -> Unit = {
        val current = screen
        onScreen(if (current is ChatScreen.Edit && editFromConversation) ChatScreen.Conversation(current.characterId) else ChatScreen.Home)
    }
    // System back is only intercepted off Home, so on the list it falls through to whatever
    // handles back above this tab.
    BackHandler(enabled = screen != ChatScreen.Home, onBack = back)
    // Each branch draws a whole screen. The Conversation and Edit branches read characterId from
    // the smart-cast screen, and Create passes a null id to mean a new character.
    when (screen) {
        // The list screen is the only one here that uses the tab's own top bar. The conversation
        // and the editor bring their own.
        ChatScreen.Home -> Column(Modifier.fillMaxSize()) {
            ChatTopBar(Labels.chatTitle)
            // Editing from the list clears editFromConversation, so a flag left by an earlier edit
            // from a conversation cannot send back to the wrong screen.
            CharacterList(
                container = container,
                onOpen = { onScreen(ChatScreen.Conversation(it.id)) },
                onEdit = {
                    editFromConversation = false
                    onScreen(ChatScreen.Edit(it.id))
                },
                onCreate = { onScreen(ChatScreen.Create) },
            )
        }
        is ChatScreen.Conversation -> ConversationScreen(
            container = container,
            characterId = screen.characterId,
            drafts = drafts,
            onBack = { onScreen(ChatScreen.Home) },
            onEditCharacter = {
                editFromConversation = true
                onScreen(ChatScreen.Edit(screen.characterId))
            },
        )
        // Create and Edit share one editor. Both send an opened character to its conversation and
        // both use the same back logic.
        ChatScreen.Create -> CharacterEditorScreen(
            container = container,
            characterId = null,
            onOpen = { onScreen(ChatScreen.Conversation(it.id)) },
            onBack = back,
        )
        is ChatScreen.Edit -> CharacterEditorScreen(
            container = container,
            characterId = screen.characterId,
            onOpen = { onScreen(ChatScreen.Conversation(it.id)) },
            onBack = back,
        )
    }
}

/** The tab's top bar, with its title as a slot. */
@Composable
private fun ChatTopBar(title: @Composable () -> Unit) {
    // The bar is a fixed 56dp tall below the status bar inset. Its title is marked as a heading
    // for accessibility services.
    Surface(color = MaterialTheme.colorScheme.surface, shadowElevation = 1.dp) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .height(56.dp)
                .padding(horizontal = 16.dp)
                .semantics { heading() },
            contentAlignment = Alignment.CenterStart,
        ) {
            // ProvideTextStyle gives the title slot titleLarge by default, so callers can pass a
            // plain Text.
            ProvideTextStyle(MaterialTheme.typography.titleLarge, title)
        }
    }
}

/** Creates a character ([characterId] null) or edits one: its draft, AI settings, avatar and background. */
@Composable
internal fun CharacterEditorScreen(
    container: AppContainer,
    characterId: String?,
    onOpen: (ChatCharacter) -> Unit,
    onBack: () -> Unit,
) {
    // The repository handles character data and the appearance store handles image files. The
    // collected appearance state is read for its assetsVersion, which reloads the previews below.
    val repository = container.chatRepository
    val appearanceStore = container.appearanceStore
    val appearance by appearanceStore.state.collectAsState()
    val context = LocalContext.current
    val resources = context.resources
    val scope = rememberCoroutineScope()
    // When editing, the screen starts in the loading state, so the form is never shown with an
    // empty draft before the stored one arrives. For create there is nothing to load.
    val loadBusy = remember { mutableStateOf(characterId != null) }
    val loadFailed = remember { mutableStateOf(false) }
    val aiBusy = remember { mutableStateOf(false) }
    val saveBusy = remember { mutableStateOf(false) }
    // An empty string means no error or notice. The form only shows these texts when they are
    // non-empty.
    val error = remember { mutableStateOf("") }
    val notice = remember { mutableStateOf("") }
    val draft = remember { mutableStateOf(CharacterDraftDto()) }
    val aiSettings = remember { mutableStateOf(CharacterAiSettings()) }
    val pendingAvatar = remember { mutableStateOf<Uri?>(null) }
    val pendingBackground = remember { mutableStateOf<Uri?>(null) }
    val voicePreviewing = remember { mutableStateOf(false) }
    val voicePreviewError = remember { mutableStateOf<String?>(null) }
    // This is set after a new character has been saved. While it is non-null the screen shows the
    // success panel in place of the form.
    var created by remember { mutableStateOf<ChatCharacter?>(null) }
    // Bumping this counter is the retry. It is a key of the load effect, so each increment starts
    // the load again.
    var loadAttempt by remember { mutableIntStateOf(0) }

    // The effect only exists when editing. It restarts if characterId changes or a retry bumps
    // loadAttempt.
    if (characterId != null) {
        // The draft loads first, then the AI settings. If the settings read fails, the draft is
        // already replaced, but loadFailed still switches to the error panel.
        LaunchedEffect(characterId, loadAttempt) {
            loadBusy.value = true
            loadFailed.value = false
            // Cancellation, for example when the editor leaves composition, is rethrown so the
            // coroutine ends normally and is not shown as a load failure. The finally block still
            // clears loadBusy.
            try {
                draft.value = loadCharacterDraft(repository, characterId)
                aiSettings.value = loadCharacterSettings(repository, characterId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                loadFailed.value = true
            } finally {
                loadBusy.value = false
            }
        }
    }
    // A null URI means the user closed the picker without choosing, so a previously picked image
    // stays pending. A picked image is only held as a URI here and is written to the store on
    // save.
    val pickAvatar = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) pendingAvatar.value = uri
    }
    val pickBackground = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) pendingBackground.value = uri
    }
    // The preview prefers the newly picked URI's thumbnail and otherwise falls back to the stored
    // avatar file. The id is characterId, or the created character's id once create has succeeded.
    // A change in assetsVersion or created reloads it, and decoding runs on the IO dispatcher. The
    // value is null until decoded or when nothing exists.
    val avatar by produceState<Bitmap?>(null, pendingAvatar.value, appearance.assetsVersion, created) {
        value = withContext(Dispatchers.IO) {
            pendingAvatar.value?.let { uriThumbnail(context.contentResolver, it) }
                ?: (characterId ?: created?.id)?.let { decodeBitmapOrNull(appearanceStore.avatarFile(it)) }
        }
    }
    // The same steps apply to the background, but the stored file is looked up by characterId only
    // and created is not a key.
    val background by produceState<Bitmap?>(null, pendingBackground.value, appearance.assetsVersion) {
        value = withContext(Dispatchers.IO) {
            pendingBackground.value?.let { uriThumbnail(context.contentResolver, it) }
                ?: characterId?.let { decodeBitmapOrNull(appearanceStore.characterBackgroundFile(it)) }
        }
    }

    // imePadding keeps the scrolling form above the soft keyboard.
    Column(Modifier.fillMaxSize().imePadding()) {
        MobileTopBar(
            title = stringResource(if (characterId == null) R.string.create_character else R.string.edit_character),
            onBack = onBack,
        )
        // created is a delegated var, so it is copied to a local val to allow the smart cast in
        // the done != null branch.
        val done = created
        // The branches are checked in priority order. Loading comes first, then load failure, then
        // a finished create, and only then the form. So a failed load can never expose a
        // half-filled form to save.
        when {
            loadBusy.value -> Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                CircularProgressIndicator()
                Text(stringResource(R.string.loading), Modifier.padding(top = 12.dp))
            }
            loadFailed.value -> Column(
                modifier = Modifier.fillMaxSize().padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(stringResource(R.string.character_read_failed), color = MaterialTheme.colorScheme.error)
                // Back leaves the editor. Retry bumps loadAttempt, which clears loadFailed and
                // reloads through the effect.
                Row(Modifier.padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    OutlinedButton(onClick = onBack, content = Labels.loadFailedBackLabel)
                    Button(onClick = { loadAttempt++ }, content = Labels.loadFailedRetryLabel)
                }
            }
            // This panel only appears after a create, because onSaved sets created only when
            // characterId is null. It offers opening the character, creating another, or leaving.
            done != null -> Column(
                modifier = Modifier.fillMaxSize().padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                CharacterAvatar(done.displayName, avatar, 88)
                Text(done.displayName, style = MaterialTheme.typography.headlineSmall)
                Button(onClick = { onOpen(done) }, modifier = Modifier.fillMaxWidth(), content = Labels.openCharacterLabel)
                // Creating another resets every piece of editor state to the same values as a
                // fresh create screen. Clearing created last returns to the form.
                OutlinedButton(
                    onClick = {
                        draft.value = CharacterDraftDto()
                        aiSettings.value = CharacterAiSettings()
                        pendingAvatar.value = null
                        pendingBackground.value = null
                        error.value = ""
                        notice.value = ""
                        created = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    content = Labels.createAnotherLabel,
                )
                TextButton(onClick = onBack, content = Labels.createdBackLabel)
            }
            else -> EditorForm(
                characterId = characterId,
                draft = draft,
                aiSettings = aiSettings,
                avatar = avatar,
                background = background,
                busy = aiBusy.value || saveBusy.value,
                aiBusy = aiBusy.value,
                saveBusy = saveBusy.value,
                error = error.value,
                notice = notice.value,
                voicePreviewing = voicePreviewing.value,
                voicePreviewError = voicePreviewError.value,
                onPickAvatar = { pickAvatar.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                onRemoveAvatar = when {
                    // Removing a just-picked avatar only drops the pending URI, so the stored
                    // avatar, if any, shows again. Removing a stored avatar clears it in the store
                    // at once rather than on save. A null handler hides the remove button.
                    pendingAvatar.value != null -> { { pendingAvatar.value = null } }
                    // hasAvatar is evaluated at composition. It is checked again on recomposition,
                    // such as when the collected appearance state changes after clearAvatar.
                    characterId != null && appearanceStore.hasAvatar(characterId) -> { { appearanceStore.clearAvatar(characterId) } }
                    else -> null
                },
                onPickBackground = { pickBackground.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                onRemoveBackground = when {
                    // The background follows the same rules as the avatar: a pending pick is
                    // dropped first, then a stored background is cleared in the store, and a null
                    // handler hides the button.
                    pendingBackground.value != null -> { { pendingBackground.value = null } }
                    characterId != null && appearanceStore.hasCharacterBackground(characterId) ->
                        { { appearanceStore.clearCharacterBackground(characterId) } }
                    else -> null
                },
                onFill = fillWithAiAction(resources, scope, loadBusy, loadFailed, aiBusy, saveBusy, draft, error, notice, repository),
                onPreview = {
                    repository.currentUserId()?.let { userId ->
                        scope.launch {
                            // The preview only starts when a user is signed in. With no user id
                            // the tap does nothing. It plays the currently selected voiceId, which
                            // may be blank for the default voice.
                            previewVoice(container.voiceRepository, userId, aiSettings.value.voiceId, voicePreviewing, voicePreviewError)
                        }
                    }
                },
                onSave = saveAction(
                    scope = scope,
                    loadBusy = loadBusy,
                    loadFailed = loadFailed,
                    aiBusy = aiBusy,
                    saveBusy = saveBusy,
                    characterId = characterId,
                    appearance = appearanceStore,
                    onSaved = { if (characterId == null) created = it else onBack() },
                    error = error,
                    notice = notice,
                    repository = repository,
                    draft = draft,
                    aiSettings = aiSettings,
                    pendingAvatar = pendingAvatar,
                    pendingBackground = pendingBackground,
                ),
            )
        }
    }
}

/**
 * Draws the editor's form from the hoisted draft and AI settings, writing each change straight
 * back into those states. The busy flag locks every input while a fill or save runs. The voice
 * preview button is gated by voicePreviewing alone.
 */
@Composable
private fun EditorForm(
    characterId: String?,
    draft: MutableState<CharacterDraftDto>,
    aiSettings: MutableState<CharacterAiSettings>,
    avatar: Bitmap?,
    background: Bitmap?,
    busy: Boolean,
    aiBusy: Boolean,
    saveBusy: Boolean,
    error: String,
    notice: String,
    voicePreviewing: Boolean,
    voicePreviewError: String?,
    onPickAvatar: () -> Unit,
    onRemoveAvatar: (() -> Unit)?,
    onPickBackground: () -> Unit,
    onRemoveBackground: (() -> Unit)?,
    onFill: () -> Unit,
    onPreview: () -> Unit,
    onSave: () -> Unit,
) {
    // The draft and settings are read once per composition. Each field's change handler copies
    // from the live state value, so edits to other fields are not lost.
    val current = draft.value
    val settings = aiSettings.value
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // The avatar fallback is built from the name as typed, so it updates while the user
            // edits the name.
            CharacterAvatar(current.identity, avatar, 72)
            Column {
                OutlinedButton(onClick = onPickAvatar, enabled = !busy, content = Labels.pickAvatarLabel)
                if (onRemoveAvatar != null) TextButton(onClick = onRemoveAvatar, enabled = !busy, content = Labels.removeAvatarLabel)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // The background preview is a fixed 72 by 96 dp box. It is cropped to fill and left as
            // an empty rounded tile when no image exists.
            Box(
                modifier = Modifier
                    .size(width = 72.dp, height = 96.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(12.dp)),
            ) {
                if (background != null) {
                    Image(background.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                }
            }
            Column {
                OutlinedButton(onClick = onPickBackground, enabled = !busy, content = Labels.pickBackgroundLabel)
                if (onRemoveBackground != null) {
                    TextButton(onClick = onRemoveBackground, enabled = !busy, content = Labels.removeBackgroundLabel)
                }
            }
        }

        // The name is cut to its first 60 characters on every change, so pasting longer text keeps
        // only the start.
        DraftField(R.string.character_name, current.identity, !busy, singleLine = true) { draft.value = draft.value.copy(identity = it.take(60)) }
        DraftField(R.string.character_personality, current.personality, !busy) { draft.value = draft.value.copy(personality = it) }
        DraftField(R.string.character_speech_style, current.speechStyle, !busy) { draft.value = draft.value.copy(speechStyle = it) }
        DraftField(R.string.character_appearance, current.appearance, !busy) { draft.value = draft.value.copy(appearance = it) }
        DraftField(R.string.character_preferences, current.preferences, !busy) { draft.value = draft.value.copy(preferences = it) }
        DraftField(R.string.character_worldview, current.worldview, !busy) { draft.value = draft.value.copy(worldview = it) }
        DraftField(R.string.character_relationship, current.relationshipTendency, !busy) {
            draft.value = draft.value.copy(relationshipTendency = it)
        }
        DraftField(R.string.character_opening, current.opening, !busy) { draft.value = draft.value.copy(opening = it) }
        DraftField(R.string.character_examples, current.examples, !busy) { draft.value = draft.value.copy(examples = it) }

        // The fill button shows a small spinner while the AI fill runs. It stays disabled during
        // any fill or save.
        OutlinedButton(onClick = onFill, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
            if (aiBusy) {
                CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
            }
            Text(stringResource(R.string.character_ai_fill))
        }
        // The notice is the success message of an AI fill and is cleared at the start of the next
        // fill or save.
        if (notice.isNotEmpty()) Text(notice, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)

        Surface(
            shape = RoundedCornerShape(18.dp),
            color = MaterialTheme.colorScheme.surface,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.ai_settings), style = MaterialTheme.typography.titleMedium)
                Text(
                    stringResource(R.string.ai_settings_hint),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Each Choice stores the option's string key, such as "natural", not its label. A
                // stored value matching none of the keys leaves every chip unselected.
                Choice(
                    R.string.relationship_mode,
                    listOf("off" to R.string.relationship_mode_off, "natural" to R.string.relationship_mode_natural, "strict" to R.string.relationship_mode_strict),
                    settings.relationshipMode,
                    !busy,
                ) { aiSettings.value = aiSettings.value.copy(relationshipMode = it) }
                Choice(
                    R.string.persona_mode,
                    listOf("relaxed" to R.string.persona_relaxed, "strict" to R.string.persona_strict),
                    settings.personaMode,
                    !busy,
                ) { aiSettings.value = aiSettings.value.copy(personaMode = it) }
                Choice(
                    R.string.response_length,
                    listOf(
                        "auto" to R.string.response_auto,
                        "short" to R.string.response_short,
                        "standard" to R.string.response_standard,
                        "long" to R.string.response_long,
                    ),
                    settings.length,
                    !busy,
                ) { aiSettings.value = aiSettings.value.copy(length = it) }
                Choice(
                    R.string.action_style,
                    listOf("auto" to R.string.action_auto, "off" to R.string.action_off, "light" to R.string.action_light, "rich" to R.string.action_rich),
                    settings.action,
                    !busy,
                ) { aiSettings.value = aiSettings.value.copy(action = it) }

                // A blank voiceId means follow the default voice. The menu's first item writes an
                // empty string, and the button shows the default label for it.
                Text(stringResource(R.string.character_voice), style = MaterialTheme.typography.labelLarge)
                // The menu's open state is local to this form and is not part of the saved
                // settings.
                var voiceMenu by remember { mutableStateOf(false) }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Box {
                        OutlinedButton(onClick = { voiceMenu = true }, enabled = !busy) {
                            Text(
                                if (settings.voiceId.isBlank()) stringResource(R.string.voice_follow_default)
                                else VoicePresets.nameOf(settings.voiceId),
                            )
                        }
                        DropdownMenu(expanded = voiceMenu, onDismissRequest = { voiceMenu = false }) {
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.voice_follow_default)) },
                                onClick = {
                                    voiceMenu = false
                                    aiSettings.value = aiSettings.value.copy(voiceId = "")
                                },
                            )
                            // Each preset writes its id. The button label is looked up again with
                            // VoicePresets.nameOf from that id.
                            VoicePresets.all.forEach { preset ->
                                DropdownMenuItem(
                                    text = { Text(preset.name) },
                                    onClick = {
                                        voiceMenu = false
                                        aiSettings.value = aiSettings.value.copy(voiceId = preset.id)
                                    },
                                )
                            }
                        }
                    }
                    // The preview is only disabled while a preview is playing, not while a fill or
                    // save is busy.
                    TextButton(onClick = onPreview, enabled = !voicePreviewing) {
                        if (voicePreviewing) {
                            CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                            Spacer(Modifier.width(8.dp))
                        }
                        Text(stringResource(R.string.voice_preview))
                    }
                }
                // This hint is shown only while the voice follows the default.
                if (settings.voiceId.isBlank()) {
                    Text(
                        stringResource(R.string.voice_effective_default),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // A null preview error shows nothing. A non-null one is shown below the voice row.
                voicePreviewError?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                // The weighted label pushes the switch to the row's end. The switch stores whether
                // replies are voiced by default.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.voice_reply_default), Modifier.weight(1f))
                    Switch(
                        checked = settings.voiceEnabled,
                        onCheckedChange = { aiSettings.value = aiSettings.value.copy(voiceEnabled = it) },
                        enabled = !busy,
                    )
                }
            }
        }

        if (error.isNotEmpty()) Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
        // Create mode uses a fixed create label. Edit mode swaps its label to the saving text
        // while saveBusy is set.
        if (characterId == null) {
            Button(onClick = onSave, enabled = !busy, modifier = Modifier.fillMaxWidth(), content = Labels.createCharacterLabel)
        } else {
            Button(onClick = onSave, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(if (saveBusy) R.string.saving else R.string.save))
            }
        }
    }
}

/**
 * A full-width text field with a resource label. Multi-line fields start two lines tall, and
 * single-line ones stay at one.
 */
@Composable
private fun DraftField(label: Int, value: String, enabled: Boolean, singleLine: Boolean = false, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(stringResource(label)) },
        enabled = enabled,
        singleLine = singleLine,
        minLines = if (singleLine) 1 else 2,
        modifier = Modifier.fillMaxWidth(),
    )
}

/** One AI setting: its label and a chip per option. */
@Composable
private fun Choice(label: Int, options: List<Pair<String, Int>>, selected: String, enabled: Boolean, onSelect: (String) -> Unit) {
    // The chips wrap onto more rows when they do not fit. Only the chip whose key equals selected
    // is marked selected.
    Text(stringResource(label), style = MaterialTheme.typography.labelLarge)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Tapping an already selected chip calls onSelect with the same key again. The chips never
        // deselect to nothing.
        options.forEach { (value, text) ->
            FilterChip(
                selected = selected == value,
                onClick = { onSelect(value) },
                label = { Text(stringResource(text)) },
                enabled = enabled,
            )
        }
    }
}

/** Saves the draft (creating the character when [characterId] is null), its AI settings and the picked images. */
internal fun saveCharacterDraftEditor(
    scope: CoroutineScope,
    loadBusy: MutableState<Boolean>,
    loadFailed: MutableState<Boolean>,
    aiBusy: MutableState<Boolean>,
    saveBusy: MutableState<Boolean>,
    characterId: String?,
    appearance: AppearanceStore,
    onSaved: (ChatCharacter) -> Unit,
    error: MutableState<String>,
    notice: MutableState<String>,
    repository: ChatRepository,
    draft: MutableState<CharacterDraftDto>,
    aiSettings: MutableState<CharacterAiSettings>,
    pendingAvatar: MutableState<Uri?>,
    pendingBackground: MutableState<Uri?>,
) {
    // The guard makes a tap during a load, a failed load, a fill or a running save do nothing, so
    // two saves can never overlap.
    if (loadBusy.value || loadFailed.value || aiBusy.value || saveBusy.value) return
    // saveBusy is set before launching, so a second tap in the same frame already hits the guard.
    saveBusy.value = true
    error.value = ""
    notice.value = ""
    scope.launch {
        try {
            // The character is saved first because its id is needed by the later steps. For a
            // create that id only exists after this call returns.
            val character = SaveCharacterTask(characterId, repository, draft).run()
            // Settings are saved before the images, so a failed image upload still leaves the
            // character and its settings stored.
            saveCharacterSettings(repository, character.id, aiSettings.value)
            // Each pending image is cleared right after its upload succeeds. A later save then
            // does not repeat an upload that already went through, and the editor shows the stored
            // file.
            pendingAvatar.value?.let { SetAvatarTask(appearance, character, it).run() }
            pendingAvatar.value = null
            pendingBackground.value?.let { SetCharacterBackgroundTask(appearance, character, it).run() }
            pendingBackground.value = null
            // onSaved runs only after every step succeeded. A failure in any step skips it and
            // leaves the editor open with the error.
            onSaved(character)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = e.friendly()
        } finally {
            // saveBusy is cleared in finally, so the form unlocks after success, failure or
            // cancellation alike.
            saveBusy.value = false
        }
    }
}

/** Fills the draft's blank fields by AI; the name must be given first. */
internal fun fillCharacterDraftWithAi(
    resources: Resources,
    scope: CoroutineScope,
    loadBusy: MutableState<Boolean>,
    loadFailed: MutableState<Boolean>,
    aiBusy: MutableState<Boolean>,
    saveBusy: MutableState<Boolean>,
    draft: MutableState<CharacterDraftDto>,
    error: MutableState<String>,
    notice: MutableState<String>,
    repository: ChatRepository,
) {
    // The guard is the same as for save, so a fill never runs during a load, a failed load or a
    // save, and never twice at once.
    if (loadBusy.value || loadFailed.value || aiBusy.value || saveBusy.value) return
    notice.value = ""
    // A blank name, such as "" or only spaces, sets the name-required error and returns before
    // anything is launched or marked busy.
    if (draft.value.identity.isBlank()) {
        error.value = resources.getString(R.string.character_ai_name_required)
        return
    }
    error.value = ""
    // aiBusy locks every form field while the fill runs. That way the draft returned by
    // fillWithAiDraft replaces a draft the user could not have edited in the meantime.
    aiBusy.value = true
    scope.launch {
        try {
            // The returned draft replaces the whole draft state at once. The success notice is
            // only set after that assignment.
            draft.value = fillWithAiDraft(repository, draft)
            notice.value = resources.getString(R.string.character_ai_completed)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = e.friendly()
        } finally {
            aiBusy.value = false
        }
    }
}
