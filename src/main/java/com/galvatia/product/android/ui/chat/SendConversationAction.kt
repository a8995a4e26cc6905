/*
 * Wraps the chat screen's send step as a no-argument function object, so it can be passed wherever
 * a () -> Unit callback is expected. Every value is captured at construction and forwarded
 * unchanged to sendConversation. The plain Boolean flags are snapshots taken at that moment. The
 * State and MutableState holders are shared with the screen, so sendConversation reads their
 * current contents and any writes it makes through them show up on the screen.
 */
package com.galvatia.product.android.ui.chat

import android.content.Context
import android.content.res.Resources
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.galvatia.product.android.chat.run.ChatRunCoordinator
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * Because sending and offline are plain values, an instance built before either flag changes keeps
 * the old values, so a new action is needed to pass the changed state.
 */
internal class SendConversationAction(
    private val selectedUris: List<Uri>,
    private val sending: Boolean,
    private val offline: Boolean,
    private val scope: CoroutineScope,
    private val input: State<String>,
    private val selectedImages: State<ArrayList<String>>,
    private val preparingImages: MutableState<Boolean>,
    private val coordinator: ChatRunCoordinator,
    private val characterId: String,
    private val drafts: ChatDraftViewModel,
    private val resources: Resources,
    private val mediaError: MutableState<String>,
    private val context: Context,
    private val webSearch: MutableState<Boolean>,
    private val voiceDraft: MutableState<Boolean>,
    private val autoSpeakNext: MutableState<Boolean>,
    private val cameraFiles: HashMap<String, File>,
) : () -> Unit {
    /**
     * Named arguments keep the many MutableState<Boolean> parameters of the same type from being
     * swapped by position.
     */
    override fun invoke() {
        sendConversation(
            selectedUris = selectedUris,
            sending = sending,
            offline = offline,
            scope = scope,
            input = input,
            selectedImages = selectedImages,
            preparingImages = preparingImages,
            coordinator = coordinator,
            characterId = characterId,
            drafts = drafts,
            resources = resources,
            mediaError = mediaError,
            context = context,
            webSearch = webSearch,
            voiceDraft = voiceDraft,
            autoSpeakNext = autoSpeakNext,
            cameraFiles = cameraFiles,
        )
    }
}
