/*
 * The conversation with one character: its messages paged from the local store with time dividers,
 * the reply as it streams in, the composer with voice input and image attachments, the branch
 * list and its dialogs, the memory panel, the permission dialogs and the image viewer. Below the
 * screen stand the handlers its action classes call (send, retry, older pages, speech, recording,
 * branches) and the small helpers they share.
 */
package com.galvatia.product.android.ui.chat

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.galvatia.product.android.AppContainer
import com.galvatia.product.android.R
import com.galvatia.product.android.chat.character.CharacterDraftException
import com.galvatia.product.android.chat.media.ChatImageRef
import com.galvatia.product.android.chat.repo.ChatBranch
import com.galvatia.product.android.chat.repo.ChatMemorySummary
import com.galvatia.product.android.chat.repo.ChatMessage
import com.galvatia.product.android.chat.repo.ChatRepository
import com.galvatia.product.android.chat.repo.messageClock
import com.galvatia.product.android.chat.repo.messageDayLabel
import com.galvatia.product.android.chat.run.ChatRunCoordinator
import com.galvatia.product.android.chat.run.ChatRunView
import com.galvatia.product.android.chat.run.RunKey
import com.galvatia.product.android.chat.voice.PcmRecorder
import com.galvatia.product.android.chat.voice.SpeechPhase
import com.galvatia.product.android.chat.voice.VoiceRepository
import com.galvatia.product.android.ui.appearance.AppearanceState
import com.galvatia.product.android.ui.appearance.CharacterBackground
import com.galvatia.product.android.ui.design.AppIconButton
import com.galvatia.product.android.ui.design.AppIcons
import com.galvatia.product.android.ui.runFailureMessage
import com.galvatia.product.android.ui.userMessage
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The appearance setting for message bubbles, handed from the screen to every bubble. */
private val LocalBubbleOpacity = staticCompositionLocalOf { AppearanceState().bubbleOpacity }

/** The shared Text lambdas of the chat screens. */
private val Labels = ComposableSingletonsChatRootKt

/**
 * Builds the conversation screen from remembered MutableState holders, most of them keyed on
 * characterId. Those holders are passed by reference into the action objects and the top-level
 * handlers further down. The handlers write them from coroutines on the remembered scope, and the
 * composable reads them back and recomposes. Effects load the conversation, the branch list and
 * the memory summary from the repository. A few counters and flags (branchRefresh, pageLimit, the
 * run's state, syncChanges) decide when those loads run again.
 */
@Composable
fun ConversationScreen(
    container: AppContainer,
    characterId: String,
    drafts: ChatDraftViewModel,
    onBack: () -> Unit,
    onEditCharacter: () -> Unit,
) {
    val context = LocalContext.current
    val resources = LocalResources.current
    val repository = container.chatRepository
    val coordinator = container.chatRunCoordinator
    val voiceRepository = container.voiceRepository
    val appearance by container.appearanceStore.state.collectAsState()
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // Looked up once for this composition and kept, so the network callback registered below and
    // currentlyAvailable work against the same manager instance.
    val manager = remember { context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager }
    // Read once for this composition and not read again while the screen is shown; the same id
    // goes into the RunKey lookup and into every voice call below.
    val userId = remember { repository.currentUserId().orEmpty() }

    // Every holder keyed on characterId is recreated when the character changes, so titles,
    // messages, errors and toggles from the previous character do not carry over to the next one.
    val title = remember(characterId) { mutableStateOf("") }
    val branchTitle = remember(characterId) { mutableStateOf("") }
    val messages = remember(characterId) { mutableStateOf<List<ChatMessage>>(emptyList()) }
    val hasMore = remember(characterId) { mutableStateOf(false) }
    val loadingOlder = remember(characterId) { mutableStateOf(false) }
    val suppressAutoScroll = remember(characterId) { mutableStateOf(false) }
    val loadFailed = remember(characterId) { mutableStateOf(false) }
    val preparingImages = remember(characterId) { mutableStateOf(false) }
    val webSearch = remember(characterId) { mutableStateOf(false) }
    val readReplies = remember(characterId) { mutableStateOf(false) }
    val voiceDraft = remember(characterId) { mutableStateOf(false) }
    val autoSpeakNext = remember(characterId) { mutableStateOf(false) }
    val voiceMode = remember(characterId) { mutableStateOf(false) }
    val recording = remember(characterId) { mutableStateOf(false) }
    val transcribing = remember(characterId) { mutableStateOf(false) }
    // The four permission-dialog flags have no key, so unlike the states around them they keep
    // their value across a change of characterId within the same composition.
    val showMicPermissionInfo = remember { mutableStateOf(false) }
    val showMicDenied = remember { mutableStateOf(false) }
    val showCameraPermissionInfo = remember { mutableStateOf(false) }
    val showCameraDenied = remember { mutableStateOf(false) }
    val showBranches = remember(characterId) { mutableStateOf(false) }
    val createBranchDialog = remember(characterId) { mutableStateOf(false) }
    val branchBusy = remember(characterId) { mutableStateOf(false) }
    val showMemory = remember(characterId) { mutableStateOf(false) }
    val mediaError = remember(characterId) { mutableStateOf("") }
    val voiceError = remember(characterId) { mutableStateOf("") }
    val branchTitleDraft = remember(characterId) { mutableStateOf("") }
    val ttsError = remember(characterId) { mutableStateOf<String?>(null) }
    val ttsBusyMessage = remember(characterId) { mutableStateOf<String?>(null) }
    val branchError = remember(characterId) { mutableStateOf<String?>(null) }
    val memoryError = remember(characterId) { mutableStateOf<String?>(null) }
    // Holds the coroutine of the speech now playing; speakMessage compares against it by identity
    // to tell whether a finishing speech is still the current one.
    val activeTtsJob = remember(characterId) { mutableStateOf<Job?>(null) }
    // There is no idle phase: the phase only counts while a message is busy.
    val speechPhase = remember(characterId) { mutableStateOf(SpeechPhase.Synthesizing) }
    // A non-null branch opens the rename dialog further down, and setting it back to null closes
    // it; deleteBranch below works the same way for the delete dialog.
    val renameBranch = remember(characterId) { mutableStateOf<ChatBranch?>(null) }
    val deleteBranch = remember(characterId) { mutableStateOf<ChatBranch?>(null) }
    val branches = remember(characterId) { mutableStateOf<List<ChatBranch>>(emptyList()) }
    val memorySummary = remember(characterId) { mutableStateOf<ChatMemorySummary?>(null) }
    // The id of the episodic memory whose delete is in flight; while it is non-null, every delete
    // button in the memory panel is disabled.
    val deletingMemory = remember(characterId) { mutableStateOf<Long?>(null) }
    // Number of messages the reload effect asks for. It starts at 200, and loadOlderMessages sets
    // it to the size of the list after prepending a page, so a later reload keeps the older rows
    // instead of shrinking back to the first page.
    val pageLimit = remember(characterId) { mutableIntStateOf(200) }
    // A counter used only as an effect key: incrementing it restarts the conversation load and,
    // while the sheet is open, the branch list load.
    val branchRefresh = remember(characterId) { mutableIntStateOf(0) }
    // Seeded from the default network at first composition; the callback registered further down
    // is given this holder.
    val available = remember { mutableStateOf(currentlyAvailable(manager)) }
    // Maps each camera photo's content URI string to the cache file behind it. It is a plain map,
    // not state, so changing it causes no recomposition. Entries are removed and their files
    // deleted when a photo is discarded, removed from the draft or sent.
    val cameraFiles = remember { HashMap<String, File>() }
    // URI of the photo being taken. It is set just before the camera launches and cleared when the
    // result comes back.
    val pendingCamera = remember { mutableStateOf<String?>(null) }
    // Remembered without a key, so one recorder serves the whole time the screen is composed; its
    // level flow feeds the recording time and amplitude shown in the composer.
    val voiceRecorder = remember { PcmRecorder(context) }

    // The draft flows are requested once per character inside remember, so recomposition does not
    // ask the view model for a new flow each time.
    val input = remember(characterId) { drafts.text(characterId) }.collectAsState()
    val selectedImages = remember(characterId) { drafts.images(characterId) }.collectAsState()
    // Parsed again from the stored strings on each recomposition; sendConversation uses its
    // emptiness to choose the text-only path.
    val selectedUris = selectedImages.value.map(Uri::parse)
    val runs by coordinator.states.collectAsState()
    // With no entry for this user and character, a default ChatRunView stands in, so the rest of
    // the screen reads the same fields whether or not a run exists.
    val run = runs[RunKey(userId, characterId)] ?: ChatRunView()
    val sending = run.running
    val offline = !available.value
    val level by voiceRecorder.level.collectAsState()
    val syncChanges by container.syncSignal.changes.collectAsState()

    // Reloads after a branch change, at the start and end of each run, and after any local write
    // or sync pull; the page grows with the older pages loaded (a reload begun before that gives way,
    // also when it ends before the grown limit restarts it).
    LaunchedEffect(characterId, branchRefresh.intValue, run.running, run.completed, syncChanges, pageLimit.intValue) {
        try {
            // The limit is captured before the suspending load so that the check after it can tell
            // whether an older page raised the limit in the meantime.
            val limit = pageLimit.intValue
            val conversation = LoadConversation(repository, characterId, pageLimit)()
            if (pageLimit.intValue != limit) return@LaunchedEffect
            title.value = conversation.displayName
            branchTitle.value = conversation.branchTitle
            messages.value = conversation.messages
            hasMore.value = conversation.hasMore
            loadFailed.value = false
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown, so a restart of this effect caused by any key changing
            // ends the old load quietly instead of marking the read as failed.
            throw cancelled
        } catch (error: Exception) {
            // Messages already shown stay on screen; the full-screen error further down appears
            // only when the list is also empty.
            loadFailed.value = true
        }
    }
    // A run left by an earlier process is settled or picked up again.
    LaunchedEffect(characterId) { coordinator.restore(characterId) }
    // Loads whether replies are read aloud for this character. Any failure is swallowed, and the
    // toggle keeps its false default.
    LaunchedEffect(characterId) {
        try {
            readReplies.value = repository.characterSettings(characterId).voiceEnabled
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
        }
    }
    // The returned object is this effect's DisposableEffectResult. Its dispose runs when
    // characterId changes or the screen leaves composition, and it holds the recorder, the speech
    // job holder and the voice repository for that character.
    DisposableEffect(characterId) {
        ConversationScreenDisposable(voiceRecorder, userId, activeTtsJob, voiceRepository, characterId)
    }
    // The callback is registered here, and the returned result is given the same manager and
    // callback instance. Its dispose therefore works with exactly what was registered, and the
    // whole effect runs again if the context changes.
    DisposableEffect(context) {
        val callback = NetworkAvailableCallback(available, manager)
        manager.registerDefaultNetworkCallback(callback)
        NetworkCallbackDisposable(manager, callback)
    }
    LaunchedEffect(showBranches.value, branchRefresh.intValue) {
        // Nothing loads while the sheet is closed. Opening it, or a branchRefresh bump while it is
        // open, starts a fresh load.
        if (!showBranches.value) return@LaunchedEffect
        try {
            branches.value = ConversationScreenLoadBranches(repository, characterId)()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            // On failure, the list loaded before stays in place and the error shows under it in
            // the sheet.
            branchError.value = error.friendly()
        }
    }
    LaunchedEffect(showMemory.value) {
        if (!showMemory.value) return@LaunchedEffect
        // The old error is cleared at each opening, but the previous summary is kept and shown
        // until the new one replaces it.
        memoryError.value = null
        try {
            memorySummary.value = ConversationScreenLoadMemorySummary(repository, characterId)()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            memoryError.value = error.friendly()
        }
    }
    // The newest row stays in view as messages arrive and the reply grows, except right after an
    // older page was put on top.
    val lastIndex = (if (hasMore.value) 1 else 0) + messages.value.size
    // The streaming length and the pending text are keys, so each new chunk of the reply scrolls
    // the list again, not only each new message.
    LaunchedEffect(lastIndex, run.streaming.length, run.pendingText) {
        // The flag set by loadOlderMessages is consumed by the next firing of this effect, the one
        // caused by the prepended page changing lastIndex.
        if (suppressAutoScroll.value) {
            suppressAutoScroll.value = false
        } else if (lastIndex > 0) {
            // A very large offset into the target row pushes the list toward its end, so the
            // bottom of a tall reply stays visible rather than only its top.
            listState.scrollToItem(lastIndex, Int.MAX_VALUE)
        }
    }
    // A new reply is read aloud when it was asked for by voice, or when reading replies is on.
    val spokenReply = remember(characterId) { mutableStateOf(run.completed?.messageId) }
    LaunchedEffect(run.completed?.messageId) {
        val reply = run.completed ?: return@LaunchedEffect
        // The effect can fire again for the same id; the stored id lets each reply be spoken only
        // once.
        if (reply.messageId == spokenReply.value) return@LaunchedEffect
        spokenReply.value = reply.messageId
        // autoSpeakNext is a one-shot request: a dictated send sets it and this line consumes it.
        // readReplies stays on until the user turns it off.
        if (autoSpeakNext.value || readReplies.value) {
            autoSpeakNext.value = false
            SpeakMessageAction(
                reply, voiceRepository, userId, scope, ttsBusyMessage, activeTtsJob, speechPhase, characterId, ttsError, repository,
            )()
        }
    }

    // A grant does nothing more here, and the user presses the record control again. Only a
    // refusal opens the dialog that points to the app settings.
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) showMicDenied.value = true
    }
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val uri = pendingCamera.value ?: return@rememberLauncherForActivityResult
        // Cleared before the outcome is checked, so a later result that arrives with no pending
        // URI is ignored by the line above.
        pendingCamera.value = null
        if (saved) {
            mediaError.value = ""
            // The photo joins the draft only once the camera reports it saved. The attachment
            // control is disabled at three images, so no capture starts once the draft is full.
            drafts.setImages(characterId, selectedImages.value + uri)
        } else {
            // A cancelled or failed capture leaves its cache file behind, so the file is deleted
            // along with its map entry.
            cameraFiles.remove(uri)?.delete()
            mediaError.value = resources.getString(R.string.camera_incomplete)
        }
    }
    // Creates a uniquely named file under the cache's images folder and exposes it through a
    // FileProvider whose authority is the package name plus ".fileprovider". It records the URI in
    // cameraFiles and pendingCamera, then starts the capture; the records come first because the
    // result callback reads them.
    val openCamera = {
        val folder = File(context.cacheDir, "images").apply { mkdirs() }
        val file = File(folder, "camera-${UUID.randomUUID()}.jpg")
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file).toString()
        cameraFiles[uri] = file
        pendingCamera.value = uri
        takePicture.launch(Uri.parse(uri))
    }
    // A grant goes straight on to the camera; a refusal shows the dialog that leads to the app
    // settings.
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) openCamera() else showCameraDenied.value = true
    }
    // The picker is capped at three items, and the merged list is capped again below because
    // images may already be in the draft.
    val pickImages = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(3)) { uris ->
        if (uris.isNotEmpty()) {
            mediaError.value = ""
            // Duplicates are dropped before trimming. With two images held and three picked, five
            // distinct URIs remain, and take(3) keeps the two held plus the first pick.
            drafts.setImages(characterId, (selectedImages.value + uris.map(Uri::toString)).distinct().take(3))
        }
    }
    val openGallery = { pickImages.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
    // Opens this app's details page in the system settings. FLAG_ACTIVITY_NEW_TASK lets the start
    // succeed when the context is not an Activity.
    val openSettings = {
        context.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    // Back closes the memory panel only while the panel is shown; otherwise back is left to other
    // handlers.
    BackHandler(enabled = showMemory.value) { showMemory.value = false }

    // Every MessageBubble below reads this value, so a change in the appearance setting reaches
    // all bubbles without being passed through each call.
    CompositionLocalProvider(LocalBubbleOpacity provides appearance.bubbleOpacity) {
        // The background file is used only if it exists as a regular file; otherwise null is
        // passed.
        CharacterBackground(appearance, container.appearanceStore.characterBackgroundFile(characterId).takeIf(File::isFile)) {
            Scaffold(
                containerColor = Color.Transparent,
                contentWindowInsets = WindowInsets(0),
                topBar = {
                    ConversationTopBar(
                        title = title.value,
                        branchTitle = branchTitle.value,
                        onBack = onBack,
                        onBranches = { branchError.value = null; showBranches.value = true },
                        onMemory = { showMemory.value = true },
                        onEditCharacter = onEditCharacter,
                        readReplies = readReplies.value,
                        onReadReplies = {
                            val next = !readReplies.value
                            readReplies.value = next
                            scope.launch {
                                // The toggle flips at once. The settings are then read and written
                                // back with the new flag; on failure the toggle flips back and the
                                // error shows in the composer's media error line.
                                try {
                                    val settings = repository.characterSettings(characterId)
                                    repository.updateCharacterSettings(characterId, settings.copy(voiceEnabled = next))
                                } catch (cancelled: CancellationException) {
                                    throw cancelled
                                } catch (error: Exception) {
                                    readReplies.value = !next
                                    mediaError.value = error.friendly()
                                }
                            }
                        },
                        webSearch = webSearch.value,
                        onWebSearch = { webSearch.value = !webSearch.value },
                    )
                },
                bottomBar = {
                    ChatComposer(
                        text = input.value,
                        onTextChange = { drafts.setText(characterId, it) },
                        onSend = SendConversationAction(
                            selectedUris, sending, offline, scope, input, selectedImages, preparingImages, coordinator,
                            characterId, drafts, resources, mediaError, context, webSearch, voiceDraft, autoSpeakNext, cameraFiles,
                        ),
                        canSend = !sending && !offline && !preparingImages.value &&
                            (input.value.isNotBlank() || selectedImages.value.isNotEmpty()),
                        offline = offline,
                        voiceMode = voiceMode.value,
                        onToggleVoice = { voiceError.value = ""; voiceMode.value = !voiceMode.value },
                        recording = recording.value,
                        transcribing = transcribing.value,
                        onStartRecording = StartRecordingAction(
                            offline, context, voiceRecorder, resources, recording, transcribing, voiceError, showMicPermissionInfo,
                        ),
                        onFinishRecording = FinishRecordingAction(
                            scope, recording, voiceRepository, resources, drafts, characterId, voiceRecorder, transcribing,
                            voiceError, voiceDraft, voiceMode,
                        ),
                        generating = run.running,
                        stopping = run.stopRequested,
                        onStop = { coordinator.stop(characterId) },
                        attachmentsEnabled = !sending && !preparingImages.value && selectedImages.value.size < 3,
                        onGallery = openGallery,
                        onCamera = {
                            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                                // With the permission already granted, the camera opens directly.
                                // Otherwise the explanation dialog comes first, and its confirm
                                // button asks for the permission.
                                openCamera()
                            } else {
                                showCameraPermissionInfo.value = true
                            }
                        },
                        hasImages = selectedImages.value.isNotEmpty(),
                        status = {
                            ComposerStatus(
                                run = run,
                                offline = offline,
                                preparingImages = preparingImages.value,
                                webSearch = webSearch.value,
                                mediaError = mediaError.value,
                                voiceError = voiceError.value,
                                ttsError = ttsError.value,
                                onRetry = RetryAction(sending, offline, coordinator, characterId),
                                onReselect = if (selectedImages.value.isNotEmpty()) {
                                    {
                                        // Reselecting drops every draft image, deletes the camera
                                        // files among them and reopens the gallery, all in one
                                        // step.
                                        selectedImages.value.forEach { cameraFiles.remove(it)?.delete() }
                                        drafts.setImages(characterId, emptyList())
                                        mediaError.value = ""
                                        openGallery()
                                    }
                                } else {
                                    null
                                },
                            )
                        },
                        selectedImages = {
                            SelectedImages(selectedImages.value) { removed ->
                                drafts.setImages(characterId, selectedImages.value - removed)
                                // Deletes the cache file of a removed camera photo; a gallery URI
                                // has no entry in the map, so nothing is deleted for it.
                                cameraFiles.remove(removed)?.delete()
                            }
                        },
                        recordingSeconds = level.seconds,
                        recordingAmplitude = level.amplitude,
                    )
                },
            ) { padding ->
                if (loadFailed.value && messages.value.isEmpty()) {
                    // The error page appears only when a load failed and nothing is on screen yet.
                    Column(
                        modifier = Modifier.fillMaxSize().padding(padding).padding(24.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(stringResource(R.string.read_failed), style = MaterialTheme.typography.bodyLarge)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Bumping the counter restarts the load effect, and that is how a
                            // retry is made.
                            TextButton(onClick = { branchRefresh.intValue++ }, content = Labels.readFailedRetryLabel)
                            TextButton(onClick = onBack, content = Labels.readFailedBackLabel)
                        }
                    }
                } else {
                    val list = messages.value
                    LazyColumn(
                        state = listState,
                        modifier = Modifier.fillMaxSize().padding(padding),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // The older-page row takes index 0 when present, which is why lastIndex
                        // and the scroll restore in loadOlderMessages count it.
                        if (hasMore.value) {
                            item(key = "older") {
                                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                                    TextButton(
                                        onClick = LoadOlderAction(
                                            listState, scope, loadingOlder, hasMore, messages, repository, characterId,
                                            suppressAutoScroll, pageLimit, mediaError,
                                        ),
                                        enabled = !loadingOlder.value,
                                        content = Labels.loadOlderLabel,
                                    )
                                }
                            }
                        }
                        // Rows are keyed by messageId, so a row keeps its remembered state, such
                        // as an open menu or viewer, when pages are prepended and indices shift.
                        items(
                            list.size,
                            key = ConversationScreenItemKey({ _, m -> (m as ChatMessage).messageId }, list),
                            contentType = ConversationScreenItemType(list),
                        ) { index ->
                            ChatItemsIndexedContent(
                                list, messages, sending, offline, coordinator, characterId, run, ttsBusyMessage, activeTtsJob,
                                voiceRepository, userId, speechPhase, scope, ttsError, repository,
                            )(this, index)
                        }
                        // The user's turn shows until it is read back from the store.
                        val pending = run.pendingText?.takeIf { run.running && list.none { m -> m.messageId == run.clientMessageId } }
                        // Drawn as a user bubble from the run's pending text, without time, speech
                        // or menu.
                        if (pending != null) {
                            item(key = "pending") {
                                MessageBubble(
                                    ChatMessage("pending", "user", pending, pending, ""), repository, characterId,
                                    null, null, null, false, speechPhase.value, showActions = false,
                                )
                            }
                        }
                        // The reply row stays while the run is going and has not completed. It
                        // shows the text so far or, before the first chunk arrives, the spinner
                        // row.
                        if (run.running && run.completed == null) {
                            item(key = "reply") {
                                if (run.streaming.isNotEmpty()) {
                                    MessageBubble(
                                        ChatMessage("streaming", "assistant", run.streaming, run.streaming, ""), repository, characterId,
                                        null, null, null, false, speechPhase.value, showActions = false,
                                    )
                                } else {
                                    Labels.replyingIndicator()
                                }
                            }
                        }
                    }
                }
            }
            // Drawn after the Scaffold inside the background box, so the panel covers the
            // conversation rather than replacing it.
            if (showMemory.value) {
                MemoryPanel(
                    summary = memorySummary.value,
                    error = memoryError.value,
                    deleting = deletingMemory.value,
                    onClose = { showMemory.value = false },
                    onDelete = { memory ->
                        deletingMemory.value = memory.id
                        scope.launch { DeleteMemoryFlow(repository, characterId, memory, memorySummary, memoryError, deletingMemory).run() }
                    },
                )
            }
        }
    }

    // Switching is refused while a turn runs, both by the check below and by the sheet's enabled
    // flag.
    if (showBranches.value) {
        BranchSheet(
            branches = branches.value,
            error = branchError.value,
            enabled = !sending && !branchBusy.value,
            onSwitch = { target ->
                if (!sending) {
                    scope.launch {
                        try {
                            // The sheet closes and the counter is bumped only after the switch
                            // returns; a failure leaves the sheet open with its error.
                            switchBranch(repository, characterId, target)
                            showBranches.value = false
                            branchRefresh.intValue++
                        } catch (cancelled: CancellationException) {
                            throw cancelled
                        } catch (error: Exception) {
                            branchError.value = error.friendly()
                        }
                    }
                }
            },
            onRename = { target -> branchError.value = null; branchTitleDraft.value = target.title; renameBranch.value = target },
            onDelete = { target -> branchError.value = null; deleteBranch.value = target },
            onCreate = { branchError.value = null; branchTitleDraft.value = ""; createBranchDialog.value = true },
            onDismiss = { showBranches.value = false },
        )
    }
    // Shares branchTitleDraft, branchBusy and branchError with the create dialog. The draft was
    // filled with the branch's current title when rename was chosen.
    renameBranch.value?.let {
        BranchNameDialog(
            title = Labels.renameBranchTitle,
            label = Labels.renameBranchNameLabel,
            draft = branchTitleDraft,
            error = branchError.value,
            busy = branchBusy.value,
            confirm = Labels.renameBranchSaveLabel,
            onConfirm = RenameBranchAction(scope, renameBranch, branchTitleDraft, branchBusy, branchError, repository, characterId, branchRefresh),
            dismiss = Labels.renameBranchCancelLabel,
            onDismiss = { renameBranch.value = null },
        )
    }
    // Its confirm is also blocked while a turn runs, matching the check inside createNewBranch.
    if (createBranchDialog.value) {
        BranchNameDialog(
            title = Labels.createBranchTitle,
            label = Labels.createBranchNameLabel,
            draft = branchTitleDraft,
            error = branchError.value,
            busy = branchBusy.value || sending,
            confirm = Labels.createBranchConfirmLabel,
            onConfirm = CreateBranchAction(
                sending, scope, branchBusy, branchTitleDraft, branchError, repository, characterId, createBranchDialog, showBranches, branchRefresh,
            ),
            dismiss = Labels.createBranchCancelLabel,
            onDismiss = { createBranchDialog.value = false },
        )
    }
    // The dialog stays open after a failed delete, so the error can show under the branch title.
    deleteBranch.value?.let { target ->
        AlertDialog(
            onDismissRequest = { deleteBranch.value = null },
            title = Labels.deleteBranchTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The branch title is shown between literal bracket characters.
                    Text("「${target.title}」")
                    branchError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = DeleteBranchAction(sending, scope, deleteBranch, branchBusy, branchError, repository, characterId, branchRefresh),
                    enabled = !branchBusy.value && !sending,
                    content = Labels.deleteBranchConfirmLabel,
                )
            },
            dismissButton = { TextButton(onClick = { deleteBranch.value = null }, content = Labels.deleteBranchCancelLabel) },
        )
    }
    // The explanation is shown first; its confirm closes it and only then asks the system for the
    // camera permission.
    if (showCameraPermissionInfo.value) {
        AlertDialog(
            onDismissRequest = { showCameraPermissionInfo.value = false },
            title = Labels.cameraPermissionTitle,
            text = Labels.cameraPermissionText,
            confirmButton = {
                TextButton(
                    onClick = { showCameraPermissionInfo.value = false; cameraPermission.launch(Manifest.permission.CAMERA) },
                    content = Labels.cameraPermissionContinueLabel,
                )
            },
            dismissButton = { TextButton(onClick = { showCameraPermissionInfo.value = false }, content = Labels.cameraPermissionCancelLabel) },
        )
    }
    // Opened after a refusal. Its confirm leads to the app settings, where the permission can be
    // granted by hand.
    if (showCameraDenied.value) {
        AlertDialog(
            onDismissRequest = { showCameraDenied.value = false },
            title = Labels.cameraDeniedTitle,
            text = Labels.cameraDeniedText,
            confirmButton = {
                TextButton(onClick = { showCameraDenied.value = false; openSettings() }, content = Labels.cameraDeniedSettingsLabel)
            },
            dismissButton = { TextButton(onClick = { showCameraDenied.value = false }, content = Labels.cameraDeniedCancelLabel) },
        )
    }
    // The same flow as the camera, for RECORD_AUDIO; startConversationRecording opens it when the
    // permission is missing.
    if (showMicPermissionInfo.value) {
        AlertDialog(
            onDismissRequest = { showMicPermissionInfo.value = false },
            title = Labels.micPermissionTitle,
            text = Labels.micPermissionText,
            confirmButton = {
                TextButton(
                    onClick = { showMicPermissionInfo.value = false; micPermission.launch(Manifest.permission.RECORD_AUDIO) },
                    content = Labels.micPermissionContinueLabel,
                )
            },
            dismissButton = { TextButton(onClick = { showMicPermissionInfo.value = false }, content = Labels.micPermissionCancelLabel) },
        )
    }
    // Opened from the microphone permission result when the request is refused.
    if (showMicDenied.value) {
        AlertDialog(
            onDismissRequest = { showMicDenied.value = false },
            title = Labels.micDeniedTitle,
            text = Labels.micDeniedText,
            confirmButton = {
                TextButton(onClick = { showMicDenied.value = false; openSettings() }, content = Labels.micDeniedSettingsLabel)
            },
            dismissButton = { TextButton(onClick = { showMicDenied.value = false }, content = Labels.micDeniedCancelLabel) },
        )
    }
}

/** Name and branch of the conversation; branches, memory and the overflow menu with its toggles. */
@Composable
private fun ConversationTopBar(
    title: String,
    branchTitle: String,
    onBack: () -> Unit,
    onBranches: () -> Unit,
    onMemory: () -> Unit,
    onEditCharacter: () -> Unit,
    readReplies: Boolean,
    onReadReplies: () -> Unit,
    webSearch: Boolean,
    onWebSearch: () -> Unit,
) {
    // The overflow menu's open state; each item closes the menu before running its action.
    var menuOpen by remember { mutableStateOf(false) }
    Surface(color = MaterialTheme.colorScheme.surface, shadowElevation = 1.dp) {
        Row(
            modifier = Modifier.fillMaxWidth().statusBarsPadding().height(56.dp).padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AppIconButton(AppIcons.back, stringResource(R.string.back), onBack)
            // The weight lets the title column take the space the icons leave, so long names end
            // in an ellipsis instead of pushing the icons off.
            Column(Modifier.weight(1f).padding(horizontal = 4.dp)) {
                Text(title, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The second line appears only when a branch title is known.
                if (branchTitle.isNotEmpty()) {
                    Text(
                        branchTitle,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // Its content description is a fixed literal rather than a resource.
            AppIconButton(Icons.AutoMirrored.Filled.List, "分支", onBranches)
            AppIconButton(Icons.Filled.Favorite, stringResource(R.string.memory), onMemory)
            Box {
                AppIconButton(Icons.Filled.MoreVert, "更多", { menuOpen = true })
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.chat_settings)) },
                        leadingIcon = { Icon(AppIcons.settings, null, Modifier.size(20.dp)) },
                        onClick = { menuOpen = false; onEditCharacter() },
                    )
                    // The checkbox has no change handler, so a tap anywhere on the item goes to
                    // onClick, which closes the menu and flips the setting.
                    DropdownMenuItem(
                        text = Labels.readRepliesLabel,
                        leadingIcon = Labels.readRepliesIcon,
                        trailingIcon = { Checkbox(checked = readReplies, onCheckedChange = null) },
                        onClick = { menuOpen = false; onReadReplies() },
                    )
                    DropdownMenuItem(
                        text = Labels.webSearchLabel,
                        leadingIcon = Labels.webSearchIcon,
                        trailingIcon = { Checkbox(checked = webSearch, onCheckedChange = null) },
                        onClick = { menuOpen = false; onWebSearch() },
                    )
                }
            }
        }
    }
}

/** The lines above the composer: offline notice, run failure with its retry, progress and errors. */
@Composable
private fun ColumnScope.ComposerStatus(
    run: ChatRunView,
    offline: Boolean,
    preparingImages: Boolean,
    webSearch: Boolean,
    mediaError: String,
    voiceError: String,
    ttsError: String?,
    onRetry: () -> Unit,
    onReselect: (() -> Unit)?,
) {
    val small = MaterialTheme.typography.bodySmall
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    val error = MaterialTheme.colorScheme.error
    // Both offline lines show together whenever the network is reported missing.
    if (offline) {
        Text(stringResource(R.string.offline_read_only), style = MaterialTheme.typography.labelLarge, color = error)
        Text(stringResource(R.string.chat_offline_description), style = small, color = muted)
    }
    val code = run.errorCode
    // A failure is reported only once the run has stopped, so a retried turn hides its old error
    // while it runs.
    if (code != null && !run.running) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(runFailureMessage(code), style = small, color = error, modifier = Modifier.weight(1f))
            // Retry is offered when the run has something to repeat, and it is disabled offline.
            if (run.retry != null || run.pendingText != null) {
                TextButton(onClick = onRetry, enabled = !offline) { Text(stringResource(R.string.retry)) }
            }
        }
    }
    if (run.running && run.stopRequested) Text(stringResource(R.string.chat_stopping), style = small, color = muted)
    // Unlike the stopping line above, this one does not depend on whether the run is still going.
    if (run.stopFailed) Text(stringResource(R.string.chat_stop_failed), style = small, color = error)
    if (preparingImages) Text(stringResource(R.string.images_preparing), style = small, color = muted)
    // A notice shows only during a run, so a notice left over after it ends stays hidden.
    if (run.running) run.notice?.let { Text(it, style = small, color = muted) }
    if (webSearch && !offline) Text(stringResource(R.string.web_search_enabled_hint), style = small, color = MaterialTheme.colorScheme.primary)
    if (mediaError.isNotEmpty()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(mediaError, style = small, color = error, modifier = Modifier.weight(1f))
            if (onReselect != null) {
                TextButton(onClick = onReselect) { Text(stringResource(R.string.image_reselect)) }
            }
        }
    }
    if (voiceError.isNotEmpty()) Text(voiceError, style = small, color = error)
    // The error text is appended directly after the label, with no separator added here.
    if (ttsError != null) Text("${stringResource(R.string.speech_error)}$ttsError", style = small, color = error)
}

/** Thumbnails of the images waiting to be sent, each with its remove button. */
@Composable
private fun SelectedImages(images: List<String>, onRemove: (String) -> Unit) {
    // Nothing is drawn for an empty draft, not even the row's padding.
    if (images.isEmpty()) return
    val resolver = LocalContext.current.contentResolver
    Row(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        images.forEach { image ->
            val bitmap by produceState<Bitmap?>(null, image) {
                value = withContext(Dispatchers.IO) { uriThumbnail(resolver, Uri.parse(image)) }
            }
            val label = stringResource(R.string.image_draft)
            // The description sits on the box, and the image inside has none, so the box is
            // announced as a single item.
            Box(
                Modifier
                    .size(64.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .semantics { contentDescription = label },
            ) {
                bitmap?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
                // The remove button sits in the top-right corner of the thumbnail; onRemove
                // receives the URI string, not an index.
                AppIconButton(
                    AppIcons.close,
                    stringResource(R.string.remove_image),
                    { onRemove(image) },
                    Modifier.align(Alignment.TopEnd).size(28.dp),
                )
            }
        }
    }
}

/** The branches of this character: tap one to switch; rename or delete from its menu; a new one copies the current. */
@Composable
private fun BranchSheet(
    branches: List<ChatBranch>,
    error: String?,
    enabled: Boolean,
    onSwitch: (ChatBranch) -> Unit,
    onRename: (ChatBranch) -> Unit,
    onDelete: (ChatBranch) -> Unit,
    onCreate: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The branch list is a scrolling column inside the dialog's text slot, with the new-branch
    // button as the confirm action.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("分支") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Each branch's menu state is remembered inside this loop.
                branches.forEach { branch ->
                    var menuOpen by remember { mutableStateOf(false) }
                    Row(
                        Modifier.fillMaxWidth().clickable(enabled = enabled && !branch.active) { onSwitch(branch) }.padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(
                                branch.title,
                                fontWeight = if (branch.active) FontWeight.Bold else FontWeight.Normal,
                                color = if (branch.active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // Branch number 1 gets the main label under its title, unless its
                            // title already equals that label.
                            if (branch.number == 1 && branch.title != stringResource(R.string.branch_main)) {
                                Text(stringResource(R.string.branch_main), style = MaterialTheme.typography.labelSmall)
                            }
                        }
                        Box {
                            // The more button is disabled along with the rest of the sheet; its
                            // description is the branch title followed by a literal.
                            AppIconButton(Icons.Filled.MoreVert, "${branch.title} 操作", { menuOpen = true }, enabled = enabled)
                            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                                DropdownMenuItem(text = Labels.renameBranchItem, onClick = { menuOpen = false; onRename(branch) })
                                // The main branch can't be deleted.
                                if (branch.number != 1) {
                                    DropdownMenuItem(text = Labels.deleteBranchItem, onClick = { menuOpen = false; onDelete(branch) })
                                }
                            }
                        }
                    }
                }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            }
        },
        confirmButton = { TextButton(onClick = onCreate, enabled = enabled, content = Labels.newBranchLabel) },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.close)) } },
    )
}

/** The dialog that names a branch, for renaming and for creating one. */
@Composable
private fun BranchNameDialog(
    title: @Composable () -> Unit,
    label: @Composable () -> Unit,
    draft: MutableState<String>,
    error: String?,
    busy: Boolean,
    confirm: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit,
    onConfirm: () -> Unit,
    dismiss: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = title,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Edits go straight into the shared draft holder, which the confirm actions read
                // when pressed.
                OutlinedTextField(value = draft.value, onValueChange = { draft.value = it }, label = label, singleLine = true)
                error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            }
        },
        confirmButton = { TextButton(onClick = onConfirm, enabled = !busy, content = confirm) },
        dismissButton = { TextButton(onClick = onDismiss, content = dismiss) },
    )
}

/** What the character keeps about the user, in four tabs; episodic memories can be deleted. */
@Composable
private fun MemoryPanel(
    summary: ChatMemorySummary?,
    error: String?,
    deleting: Long?,
    onClose: () -> Unit,
    onDelete: (com.galvatia.product.android.chat.repo.ChatEpisodicMemory) -> Unit,
) {
    // The tab choice lives only in this composition and starts on the first tab each time the
    // panel opens.
    var tab by remember { mutableIntStateOf(0) }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().statusBarsPadding().height(56.dp).padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AppIconButton(AppIcons.close, stringResource(R.string.close), onClose)
                Text(stringResource(R.string.memory), style = MaterialTheme.typography.titleLarge)
            }
            // Four tab labels. The when below maps 0 to 2 to their sections and any other index to
            // the episodic list.
            val tabs = listOf(R.string.memory_tab_overview, R.string.memory_tab_profile, R.string.memory_tab_impression, R.string.memory_tab_episodic)
            PrimaryTabRow(selectedTabIndex = tab) {
                tabs.forEachIndexed { index, label ->
                    Tab(selected = tab == index, onClick = { tab = index }, text = { Text(stringResource(label)) })
                }
            }
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // A spinner shows until the summary arrives, unless there was an error, in which
                // case only the error is drawn.
                if (summary == null) {
                    if (error == null) CircularProgressIndicator(Modifier.size(24.dp))
                    return@Column
                }
                when (tab) {
                    0 -> {
                        MemoryField(stringResource(R.string.memory_relationship_stage), summary.relationshipStage)
                        // The stage score appears both as an integer in the label and as a bar;
                        // toInt truncates, so 67.9 reads as 67.
                        summary.stageScore?.let { MemoryScore(stringResource(R.string.memory_stage_progress, it.toInt()), it) }
                        summary.trust?.let { MemoryScore(stringResource(R.string.memory_trust), it) }
                        summary.emotionalResonance?.let { MemoryScore(stringResource(R.string.memory_resonance), it) }
                        Text(stringResource(R.string.memory_episodic_count, summary.episodicCount))
                        MemoryField(stringResource(R.string.memory_working_turns), summary.workingTurns.toString())
                        MemoryField(stringResource(R.string.memory_total_conversations), summary.totalConversations.toString())
                    }
                    1 -> {
                        Text(stringResource(R.string.memory_about_you), style = MaterialTheme.typography.titleSmall)
                        MemoryField(stringResource(R.string.memory_name), summary.userName)
                        MemoryList(stringResource(R.string.memory_known_facts), summary.facts)
                        MemoryList(stringResource(R.string.memory_preferences), summary.preferences)
                        MemoryList(stringResource(R.string.memory_dislikes), summary.dislikes)
                        MemoryList(stringResource(R.string.memory_notes), summary.notes)
                    }
                    2 -> {
                        MemoryField(stringResource(R.string.memory_impression_feel), summary.overallFeel)
                        MemoryList(stringResource(R.string.memory_traits), summary.coreTraits)
                        Text(stringResource(R.string.memory_shared_world), style = MaterialTheme.typography.titleSmall)
                        MemoryList(stringResource(R.string.memory_inside_joke), summary.insideJokes)
                        MemoryList(stringResource(R.string.memory_theme), summary.recurringThemes)
                        MemoryList(stringResource(R.string.memory_milestone), summary.milestoneMoments)
                    }
                    else -> {
                        Text(stringResource(R.string.memory_recent), style = MaterialTheme.typography.titleSmall)
                        if (summary.episodic.isEmpty()) Text(stringResource(R.string.memory_empty), color = MaterialTheme.colorScheme.onSurfaceVariant)
                        // asReversed walks the list in the opposite of its stored order without
                        // copying it.
                        summary.episodic.asReversed().forEach { memory ->
                            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                Text(memory.content, style = MaterialTheme.typography.bodyMedium)
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // A part is dropped when it is missing: a blank emotion, a
                                    // timestamp with no day label, or an importance under 4. With
                                    // an emotion, a day label and importance 4, three parts are
                                    // joined with the dot separator; with none of them, the line
                                    // is empty.
                                    val meta = listOfNotNull(
                                        memory.emotion.takeIf(String::isNotBlank),
                                        messageDayLabel(memory.timestamp)?.let { "$it ${messageClock(memory.timestamp)}" },
                                        stringResource(R.string.memory_important).takeIf { memory.importance >= 4 },
                                    ).joinToString(" · ")
                                    Text(
                                        meta,
                                        style = MaterialTheme.typography.labelSmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        modifier = Modifier.weight(1f),
                                    )
                                    // Every delete button is disabled while any delete is in
                                    // flight.
                                    TextButton(onClick = { onDelete(memory) }, enabled = deleting == null) {
                                        Text(stringResource(R.string.delete_memory), color = MaterialTheme.colorScheme.error)
                                    }
                                }
                                HorizontalDivider()
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * A label over its value; a blank value shows a dash instead.
 */
@Composable
private fun MemoryField(label: String, value: String) {
    Column {
        Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value.ifBlank { "—" }, style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * An empty list joins to an empty string, which MemoryField then shows as the dash.
 */
@Composable
private fun MemoryList(label: String, values: List<String>) = MemoryField(label, values.joinToString("、"))

/** A score kept on a 0–100 scale, as a bar. */
@Composable
private fun MemoryScore(label: String, value: Double) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Divides by 100 and clamps to the bar's range: 73.0 gives 0.73, 140.0 gives 1, and a
        // negative score gives 0.
        LinearProgressIndicator(progress = { (value / 100).toFloat().coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth())
    }
}

/** A centred time label between messages far apart. */
@Composable
internal fun TimeDivider(label: String) {
    Box(Modifier.fillMaxWidth().padding(vertical = 4.dp), contentAlignment = Alignment.Center) {
        // The surface is slightly translucent, so the chat background shows through behind the
        // label.
        Surface(shape = RoundedCornerShape(10.dp), color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.8f)) {
            Text(
                label,
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 2.dp),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * One message: the user's on the right, the character's on the left, with its images (a tap opens
 * the viewer), its time, the read-aloud button of a reply and the menu of its actions.
 */
@Composable
internal fun MessageBubble(
    message: ChatMessage,
    repository: ChatRepository,
    characterId: String,
    onRegenerate: (() -> Unit)?,
    onResend: (() -> Unit)?,
    onSpeak: (() -> Unit)?,
    speechBusy: Boolean,
    speechPhase: SpeechPhase,
    showActions: Boolean = true,
) {
    // Only the role "user" counts as the user's side; any other role is drawn as the character's.
    val mine = message.role == "user"
    val opacity = LocalBubbleOpacity.current
    val context = LocalContext.current
    var menuOpen by remember { mutableStateOf(false) }
    var viewing by remember { mutableStateOf<Int?>(null) }
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
        // The bottom corner on the sender's side is 4.dp and the other three are 18.dp, so the
        // bubble points toward its own side.
        Surface(
            modifier = Modifier.widthIn(max = 300.dp),
            shape = RoundedCornerShape(
                topStart = 18.dp, topEnd = 18.dp,
                bottomStart = if (mine) 18.dp else 4.dp, bottomEnd = if (mine) 4.dp else 18.dp,
            ),
            color = if (mine) {
                // The user's bubble uses the opacity setting directly, clamped to 0.12..1, so it
                // never fades out entirely.
                MaterialTheme.colorScheme.primary.copy(alpha = opacity.coerceIn(0.12f, 1f))
            } else {
                // The character's bubble adds 0.55 to the setting and caps at 1: an opacity of 0.3
                // gives 0.85, and 0.45 or more gives a fully opaque bubble.
                MaterialTheme.colorScheme.surface.copy(alpha = (0.55f + opacity).coerceAtMost(1f))
            },
            contentColor = MaterialTheme.colorScheme.onSurface,
            border = if (mine) null else BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        ) {
            Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (message.images.isNotEmpty()) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        message.images.forEachIndexed { index, ref ->
                            val bitmap by produceState<Bitmap?>(null, ref.sha256) {
                                value = withContext(Dispatchers.IO) { storedImageThumbnail(repository, characterId, ref.sha256) }
                            }
                            val label = stringResource(R.string.image_number, index + 1, message.images.size)
                            Box(
                                Modifier
                                    .size(88.dp)
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(MaterialTheme.colorScheme.surfaceVariant)
                                    .clickable(onClickLabel = stringResource(R.string.image_open_description)) { viewing = index }
                                    .semantics { contentDescription = label },
                            ) {
                                bitmap?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
                            }
                        }
                    }
                }
                // A message with only images has no text line.
                if (message.displayContent.isNotBlank()) {
                    Text(message.displayContent, style = MaterialTheme.typography.bodyLarge)
                }
            }
        }
        // showActions is false for the pending and streaming bubbles, which have no time, speech
        // button or menu.
        if (showActions) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    messageClock(message.timestamp),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(horizontal = 6.dp),
                )
                // The speak button shows only on rows that were given a handler.
                if (onSpeak != null) {
                    TextButton(onClick = onSpeak, contentPadding = PaddingValues(horizontal = 8.dp)) {
                        // While busy, the stop icon has no description of its own, and the text
                        // beside it carries the meaning.
                        Icon(
                            if (speechBusy) AppIcons.stop else AppIcons.volume,
                            if (speechBusy) null else stringResource(R.string.speech_play),
                            Modifier.size(16.dp),
                        )
                        Spacer(Modifier.width(4.dp))
                        // While busy, the label follows the phase: synthesizing and preparing each
                        // have their own stop text, and any other phase uses the plain stop text.
                        Text(
                            stringResource(
                                when {
                                    !speechBusy -> R.string.speech_read
                                    speechPhase == SpeechPhase.Synthesizing -> R.string.speech_synthesizing_stop
                                    speechPhase == SpeechPhase.Preparing -> R.string.speech_preparing_stop
                                    else -> R.string.speech_stop
                                },
                            ),
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
                Box {
                    AppIconButton(Icons.Filled.MoreVert, stringResource(R.string.message_actions), { menuOpen = true }, Modifier.size(32.dp))
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        if (onRegenerate != null) {
                            DropdownMenuItem(text = Labels.regenerateItem, onClick = { menuOpen = false; onRegenerate() })
                        }
                        // Copy has no condition. It puts the displayed content, not the raw
                        // content, on the clipboard.
                        DropdownMenuItem(
                            text = Labels.copyItem,
                            onClick = {
                                menuOpen = false
                                (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                                    .setPrimaryClip(ClipData.newPlainText("message", message.displayContent))
                            },
                        )
                        if (onResend != null) {
                            DropdownMenuItem(text = Labels.retryItem, onClick = { menuOpen = false; onResend() })
                        }
                    }
                }
            }
        }
    }
    // The viewer is a dialog opened from this bubble's own state, and dismissing it sets that
    // state back to null.
    viewing?.let { start ->
        ImageViewer(repository, characterId, message.images, start) { viewing = null }
    }
}

/** A message's images at full size, one at a time. */
@Composable
private fun ImageViewer(
    repository: ChatRepository,
    characterId: String,
    images: List<ChatImageRef>,
    start: Int,
    onDismiss: () -> Unit,
) {
    // Starts at the tapped image; the buttons below keep the index within the list.
    var index by remember { mutableIntStateOf(start) }
    val current = images[index]
    // The full image is decoded on the IO dispatcher and loaded again whenever the index points at
    // a different hash.
    val bitmap by produceState<Bitmap?>(null, current.sha256) {
        value = withContext(Dispatchers.IO) { loadImageBitmap(repository, characterId, current) }
    }
    // White text on the dark surface, with a dimmed white for a disabled previous or next button.
    val white = ButtonDefaults.textButtonColors(contentColor = Color.White, disabledContentColor = Color.White.copy(alpha = 0.38f))
    // Turning off the platform default width lets the dialog fill the screen.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize(), color = Color(0xF0101418), contentColor = Color.White) {
            Column(Modifier.fillMaxSize().padding(12.dp)) {
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    bitmap?.let {
                        Image(
                            it.asImageBitmap(),
                            stringResource(R.string.image_number, index + 1, images.size),
                            Modifier.fillMaxSize(),
                            contentScale = ContentScale.Fit,
                        )
                    } ?: CircularProgressIndicator(color = Color.White)
                }
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Previous is disabled on the first image and next on the last, which keeps
                    // images[index] in range.
                    TextButton(onClick = { index-- }, enabled = index > 0, colors = white, content = Labels.previousImageLabel)
                    Text(
                        stringResource(R.string.image_number, index + 1, images.size),
                        modifier = Modifier.weight(1f),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    TextButton(onClick = { index++ }, enabled = index < images.lastIndex, colors = white, content = Labels.nextImageLabel)
                    TextButton(onClick = onDismiss, colors = white, content = Labels.closeViewerLabel)
                }
            }
        }
    }
}

/**
 * Sends the draft: text alone goes straight to the coordinator; with images they are read and
 * re-encoded off the main thread first. A started turn clears the draft and its camera files and
 * asks for the reply to be read aloud when the text was dictated.
 */
internal fun sendConversation(
    selectedUris: List<Uri>,
    sending: Boolean,
    offline: Boolean,
    scope: CoroutineScope,
    input: State<String>,
    selectedImages: State<ArrayList<String>>,
    preparingImages: MutableState<Boolean>,
    coordinator: ChatRunCoordinator,
    characterId: String,
    drafts: ChatDraftViewModel,
    resources: Resources,
    mediaError: MutableState<String>,
    context: Context,
    webSearch: MutableState<Boolean>,
    voiceDraft: MutableState<Boolean>,
    autoSpeakNext: MutableState<Boolean>,
    cameraFiles: HashMap<String, File>,
) {
    // Ignored while a turn runs, while offline, or while earlier images are still being prepared.
    if (sending || offline || preparingImages.value) return
    val text = input.value.trim()
    // There is nothing to send when the trimmed text is blank and no image is selected.
    if (text.isBlank() && selectedUris.isEmpty()) return
    mediaError.value = ""
    // Runs only after the coordinator accepts the turn. It clears the draft, deletes the camera
    // files of the sent images, and moves the dictated flag into autoSpeakNext so the reply is
    // read aloud.
    val sent = { images: List<String> ->
        drafts.setText(characterId, "")
        drafts.setImages(characterId, emptyList())
        images.forEach { cameraFiles.remove(it)?.delete() }
        autoSpeakNext.value = voiceDraft.value
        voiceDraft.value = false
    }
    if (selectedUris.isEmpty()) {
        // A false result means the coordinator refused the turn; the draft is kept and the
        // already-replying message is shown.
        if (coordinator.send(characterId, text, webSearch.value)) sent(emptyList()) else mediaError.value = resources.getString(R.string.chat_already_replying)
        return
    }
    // The list is copied before the coroutine starts, so later edits to the draft do not change
    // what is sent or which camera files are deleted.
    val images = selectedImages.value.toList()
    // Set before launching, so sending and attachments turn off at once; the finally block below
    // clears it on every outcome.
    preparingImages.value = true
    scope.launch {
        try {
            val prepared = withContext(Dispatchers.IO) { prepareImages(images, context) }
            if (coordinator.sendWithImages(characterId, text, prepared, webSearch.value)) {
                sent(images)
            } else {
                mediaError.value = resources.getString(R.string.chat_already_replying)
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            // Any failure while preparing or sending maps to one message, and the draft stays for
            // another try.
            mediaError.value = resources.getString(R.string.image_preparation_failed)
        } finally {
            preparingImages.value = false
        }
    }
}

/** Retries the failed turn, unless a turn is running or the network is gone. */
internal fun retryConversation(sending: Boolean, offline: Boolean, coordinator: ChatRunCoordinator, characterId: String) {
    // Both conditions are checked here as well as through the caller's enabled state.
    if (!sending && !offline) coordinator.retry(characterId)
}

/** Puts the page before the oldest shown message on top, keeping the row in view where it was. */
internal fun loadOlderMessages(
    listState: LazyListState,
    scope: CoroutineScope,
    loadingOlder: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    messages: MutableState<List<ChatMessage>>,
    repository: ChatRepository,
    characterId: String,
    suppressAutoScroll: MutableState<Boolean>,
    pageLimit: MutableIntState,
    mediaError: MutableState<String>,
) {
    // Returns while a page is already loading or when the store has no more.
    if (loadingOlder.value || !hasMore.value) return
    // The oldest shown message's local id marks where the next page ends; an empty list loads
    // nothing.
    val before = messages.value.firstOrNull()?.localId ?: return
    loadingOlder.value = true
    // Set before launching, so the auto-scroll effect, which fires when the list grows, leaves the
    // position alone.
    suppressAutoScroll.value = true
    scope.launch {
        try {
            // Position before the load. With the first visible row at index 3 and a 40 px offset,
            // a 50-message page with more still to come restores index 53. If it was the last
            // page, the index is 52, because the button row above is removed.
            val index = listState.firstVisibleItemIndex
            val offset = listState.firstVisibleItemScrollOffset
            val (older, more) = loadOlderMessages(repository, characterId, before)
            // The new rows go above the list already shown.
            messages.value = older + messages.value
            hasMore.value = more
            // Raising the page limit restarts the load effect, which then fetches as many messages
            // as are now shown.
            pageLimit.intValue = messages.value.size
            // The button on top goes away with the last page. Asked for with the new list, so the
            // next layout places the rows.
            listState.requestScrollToItem((index + older.size - if (more) 0 else 1).coerceAtLeast(0), offset)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            // The flag is cleared again here, because no list change will come to consume it.
            suppressAutoScroll.value = false
            mediaError.value = error.friendly()
        } finally {
            // Cleared on success and on failure alike, which enables the button again.
            loadingOlder.value = false
        }
    }
}

/**
 * Reads a message aloud in the character's voice, or stops it when it is the one being read. The
 * busy id, job and phase are shared by every row; a finished speech clears them only while they
 * are still its own.
 */
internal fun speakMessage(
    message: ChatMessage,
    voiceRepository: VoiceRepository,
    userId: String,
    scope: CoroutineScope,
    ttsBusyMessage: MutableState<String?>,
    activeTtsJob: MutableState<Job?>,
    speechPhase: MutableState<SpeechPhase>,
    characterId: String,
    ttsError: MutableState<String?>,
    repository: ChatRepository,
) {
    // Pressing the row already being read stops it: the job is cancelled, stopCharacter is called
    // for this user and character, and the shared state is cleared.
    if (ttsBusyMessage.value == message.messageId) {
        activeTtsJob.value?.cancel()
        voiceRepository.stopCharacter(userId, characterId)
        ttsBusyMessage.value = null
        activeTtsJob.value = null
        return
    }
    // Any other speech is cancelled first, so at most one row is marked busy.
    activeTtsJob.value?.cancel()
    ttsBusyMessage.value = message.messageId
    // Each speech starts in the synthesizing phase; the callback below replaces the phase as the
    // repository reports it.
    speechPhase.value = SpeechPhase.Synthesizing
    ttsError.value = null
    lateinit var job: Job
    // Started lazily and only after being stored. By the time its finally block runs, activeTtsJob
    // already holds it, unless a newer speech has replaced it.
    job = scope.launch(start = CoroutineStart.LAZY) {
        try {
            voiceRepository.speak(userId, characterId, message.messageId, message.content, ttsVoiceId(repository, characterId)) {
                speechPhase.value = it
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            // A failed speech is shown in the composer's status; a cancellation is rethrown and
            // shows nothing.
            ttsError.value = error.friendly()
        } finally {
            // Once a newer speech owns the shared state, this check keeps the old job's finish
            // from clearing it.
            if (activeTtsJob.value === job) {
                activeTtsJob.value = null
                if (ttsBusyMessage.value == message.messageId) ttsBusyMessage.value = null
            }
        }
    }
    activeTtsJob.value = job
    job.start()
}

/** Starts recording for voice input, or asks for the microphone first. */
internal fun startConversationRecording(
    offline: Boolean,
    context: Context,
    voiceRecorder: PcmRecorder,
    resources: Resources,
    recording: MutableState<Boolean>,
    transcribing: MutableState<Boolean>,
    voiceError: MutableState<String>,
    showMicPermissionInfo: MutableState<Boolean>,
) {
    // Ignored offline, while already recording, or while the last recording is still being
    // transcribed.
    if (offline || recording.value || transcribing.value) return
    // Without the permission, the explanation dialog opens instead. Its confirm asks for the
    // permission, and the user presses again afterward.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        showMicPermissionInfo.value = true
        return
    }
    voiceError.value = ""
    try {
        // recording is set only after start returns, so a start that throws leaves the flag false
        // and shows the failure text.
        voiceRecorder.start()
        recording.value = true
    } catch (_: Exception) {
        voiceError.value = resources.getString(R.string.recording_start_failed)
    }
}

/**
 * Ends the recording: a cancelled one is thrown away; otherwise its text is added to the draft,
 * which then counts as dictated, and the composer goes back to the keyboard.
 */
internal fun finishConversationRecording(
    scope: CoroutineScope,
    recording: MutableState<Boolean>,
    voiceRepository: VoiceRepository,
    resources: Resources,
    drafts: ChatDraftViewModel,
    characterId: String,
    voiceRecorder: PcmRecorder,
    transcribing: MutableState<Boolean>,
    voiceError: MutableState<String>,
    voiceDraft: MutableState<Boolean>,
    voiceMode: MutableState<Boolean>,
    success: Boolean,
) {
    // A press that asked for the microphone started nothing.
    if (!recording.value) return
    // Cleared before any work, so the control goes back to idle at once and a second release
    // returns early above.
    recording.value = false
    if (!success) {
        // The cancel step runs on the IO dispatcher, and nothing reaches the draft.
        scope.launch { withContext(Dispatchers.IO) { ConversationScreenCancelRecording(voiceRecorder)() } }
        return
    }
    // Set before the stop, so startConversationRecording refuses a new recording until
    // transcription ends.
    transcribing.value = true
    scope.launch {
        try {
            // The stop step runs on the IO dispatcher, and its result is what gets transcribed.
            val wav = withContext(Dispatchers.IO) { ConversationScreenStopRecording(voiceRecorder)() }
            val text = voiceRepository.transcribe(wav)
            // An empty transcription leaves the draft untouched and shows its own message.
            if (text.isBlank()) {
                voiceError.value = resources.getString(R.string.transcription_empty)
            } else {
                // The transcribed text is appended directly to the current draft with no
                // separator: a draft "hi" and a result "there" give "hithere".
                drafts.setText(characterId, drafts.text(characterId).value + text)
                // Marks the draft as dictated, so the next send asks for the reply to be read
                // aloud; turning voiceMode off returns the composer to the keyboard.
                voiceDraft.value = true
                voiceMode.value = false
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            voiceError.value = error.friendly()
        } finally {
            transcribing.value = false
        }
    }
}

/** Renames the branch in the rename dialog to the draft title. */
internal fun renameTarget(
    scope: CoroutineScope,
    renameBranch: MutableState<ChatBranch?>,
    branchTitleDraft: MutableState<String>,
    branchBusy: MutableState<Boolean>,
    branchError: MutableState<String?>,
    repository: ChatRepository,
    characterId: String,
    branchRefresh: MutableIntState,
) {
    // With no branch chosen for renaming, there is nothing to do.
    val target = renameBranch.value ?: return
    // A branch change already in progress blocks this one.
    if (branchBusy.value) return
    scope.changeBranches(branchBusy, branchError, branchRefresh) {
        renameTarget(repository, characterId, target, branchTitleDraft.value)
        // Reached only when the rename returns, so a failure keeps the dialog open with its error.
        renameBranch.value = null
    }
}

/** Deletes the branch in the delete dialog; not while a turn runs. */
internal fun deleteTarget(
    sending: Boolean,
    scope: CoroutineScope,
    deleteBranch: MutableState<ChatBranch?>,
    branchBusy: MutableState<Boolean>,
    branchError: MutableState<String?>,
    repository: ChatRepository,
    characterId: String,
    branchRefresh: MutableIntState,
) {
    // Also refused while a turn runs.
    val target = deleteBranch.value ?: return
    if (sending || branchBusy.value) return
    scope.changeBranches(branchBusy, branchError, branchRefresh) {
        ConversationScreenDeleteBranch(repository, characterId, target)()
        // The dialog closes only after the delete succeeds.
        deleteBranch.value = null
    }
}

/** Creates a branch copying the current one under the draft title, and shows it; not while a turn runs. */
internal fun createNewBranch(
    sending: Boolean,
    scope: CoroutineScope,
    branchBusy: MutableState<Boolean>,
    branchTitleDraft: MutableState<String>,
    branchError: MutableState<String?>,
    repository: ChatRepository,
    characterId: String,
    createBranchDialog: MutableState<Boolean>,
    showBranches: MutableState<Boolean>,
    branchRefresh: MutableIntState,
) {
    // No new branch is made while a turn runs or another change is in progress.
    if (sending || branchBusy.value) return
    scope.changeBranches(branchBusy, branchError, branchRefresh) {
        ConversationScreenCreateBranch(repository, characterId, branchTitleDraft.value)()
        // After success, both dialogs close and the draft title is reset for the next use.
        createBranchDialog.value = false
        showBranches.value = false
        branchTitleDraft.value = ""
    }
}

/** Runs one branch change while busy; the sheet reloads after it, and a failure is told under it. */
private fun CoroutineScope.changeBranches(
    branchBusy: MutableState<Boolean>,
    branchError: MutableState<String?>,
    branchRefresh: MutableIntState,
    change: suspend () -> Unit,
) {
    // Busy is set before launching, so a second press made before the coroutine runs is refused by
    // the callers' busy checks.
    branchBusy.value = true
    // The previous error is cleared, so any message under the sheet belongs to this change.
    branchError.value = null
    launch {
        try {
            change()
            // Only a successful change bumps the counter, which reloads the conversation and,
            // while the sheet is open, the branch list.
            branchRefresh.intValue++
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            branchError.value = error.friendly()
        } finally {
            // Cleared whatever the outcome, which enables the branch controls again.
            branchBusy.value = false
        }
    }
}

/** Whether the default network reaches the internet now. */
internal fun currentlyAvailable(manager: ConnectivityManager): Boolean =
    manager.activeNetwork?.let(manager::getNetworkCapabilities)
        ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true

/**
 * A failure as the user reads it: server, network and session failures by their code's copy; the
 * app's own refusals (a main branch that can't be deleted, a draft that doesn't compile) by their
 * own text.
 */
internal fun Exception.friendly(): String = when (this) {
    is IllegalStateException, is IllegalArgumentException, is CharacterDraftException -> message ?: userMessage(this)
    else -> userMessage(this)
}
