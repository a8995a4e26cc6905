/*
 * Renders a chat input bar whose content comes entirely from the caller: text, voice, recording,
 * generation and attachment flags come in as parameters, and every user action goes back out
 * through callbacks. The only state kept here is whether the attachment tray is open. A row holds
 * a voice/keyboard toggle, then either a recording control or a text field, then an attachment
 * toggle and a combined send/stop button. Status content and selected-image previews sit above
 * that row, and the gallery/camera tray appears below it. Switching input mode or opening the tray
 * clears focus and hides the soft keyboard, so the keyboard is dismissed before the new control or
 * tray takes its place.
 */
package com.galvatia.product.android.ui.chat

import androidx.activity.compose.BackHandler
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.galvatia.product.android.R
import com.galvatia.product.android.ui.design.AppIconButton
import com.galvatia.product.android.ui.design.AppIcons

/**
 * Used for both the surface's top corners and the text field's shape, so the two curves match.
 */
private val ComposerCornerRadius = 24.dp

/**
 * recordingSeconds and recordingAmplitude are only forwarded to VoiceInputButton, and both default
 * to zero for callers that do not track recording progress.
 */
@Composable
fun ChatComposer(
    text: String,
    onTextChange: (String) -> Unit,
    onSend: () -> Unit,
    canSend: Boolean,
    offline: Boolean,
    voiceMode: Boolean,
    onToggleVoice: () -> Unit,
    recording: Boolean,
    transcribing: Boolean,
    onStartRecording: () -> Unit,
    onFinishRecording: (Boolean) -> Unit,
    generating: Boolean,
    stopping: Boolean,
    onStop: () -> Unit,
    attachmentsEnabled: Boolean,
    onGallery: () -> Unit,
    onCamera: () -> Unit,
    hasImages: Boolean,
    status: @Composable ColumnScope.() -> Unit,
    selectedImages: @Composable () -> Unit,
    recordingSeconds: Int = 0,
    recordingAmplitude: Float = 0f,
) {
    // rememberSaveable keeps the tray open across configuration changes. The voice toggle, the
    // gallery button, the camera button and the back handler all reset it to false.
    var attachmentsOpen by rememberSaveable { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current

    // While the tray is open, back closes it instead of leaving the screen. When the tray is
    // closed the handler is disabled, so back presses reach other handlers.
    BackHandler(enabled = attachmentsOpen) { attachmentsOpen = false }

    Surface(
        shape = RoundedCornerShape(topStart = ComposerCornerRadius, topEnd = ComposerCornerRadius),
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 8.dp,
    ) {
        // imePadding lifts the bar above the soft keyboard and navigationBarsPadding keeps it
        // clear of the system bar. animateContentSize smooths height changes, such as the tray or
        // status appearing or the field growing to its four-line limit.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .imePadding()
                .navigationBarsPadding()
                .animateContentSize()
                .padding(horizontal = 8.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // status is a ColumnScope lambda so it can emit several stacked items. The extra 12dp
            // inset lines them up with the rounded field rather than the outer edge.
            Column(Modifier.padding(horizontal = 12.dp)) { status() }

            selectedImages()

            Row(
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // The mode toggle is disabled while offline, recording or transcribing, so input
                // mode cannot change in the middle of a capture. Its click clears focus and hides
                // the keyboard before handing off to the caller.
                AppIconButton(
                    icon = if (voiceMode) AppIcons.keyboard else AppIcons.mic,
                    contentDescription = stringResource(
                        if (voiceMode) R.string.voice_to_text else R.string.voice_to_recording,
                    ),
                    onClick = {
                        focusManager.clearFocus()
                        keyboardController?.hide()
                        attachmentsOpen = false
                        onToggleVoice()
                    },
                    enabled = !offline && !recording && !transcribing,
                )

                if (voiceMode) {
                    // Unlike the mode toggle, this control stays enabled while recording so the
                    // user can finish the capture. Only being offline or transcribing disables it.
                    VoiceInputButton(
                        enabled = !offline && !transcribing,
                        recording = recording,
                        transcribing = transcribing,
                        onStart = onStartRecording,
                        onFinish = onFinishRecording,
                        recordingSeconds = recordingSeconds,
                        recordingAmplitude = recordingAmplitude,
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 50.dp),
                    )
                } else {
                    // The field only shows the text the caller passes in. If onTextChange does not
                    // feed the new value back through text, typing has no visible effect. Offline,
                    // the field is disabled and its placeholder switches to the offline message.
                    // Its border is transparent unless the field is focused.
                    OutlinedTextField(
                        value = text,
                        onValueChange = onTextChange,
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 50.dp),
                        placeholder = {
                            Text(if (offline) stringResource(R.string.offline) else stringResource(R.string.chat_input_hint))
                        },
                        enabled = !offline,
                        textStyle = MaterialTheme.typography.bodyLarge,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                            unfocusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                            unfocusedBorderColor = Color.Transparent,
                            disabledBorderColor = Color.Transparent,
                        ),
                        shape = RoundedCornerShape(ComposerCornerRadius),
                        maxLines = 4,
                    )
                }

                // Focus is cleared only when the tray is opening; closing it leaves the keyboard
                // as it is. The toggle is disabled while offline or recording but not while
                // transcribing.
                AppIconButton(
                    icon = if (attachmentsOpen) AppIcons.close else AppIcons.plus,
                    contentDescription = stringResource(
                        if (attachmentsOpen) R.string.attachments_close else R.string.attachments_add,
                    ),
                    onClick = {
                        if (!attachmentsOpen) {
                            focusManager.clearFocus()
                            keyboardController?.hide()
                        }
                        attachmentsOpen = !attachmentsOpen
                    },
                    enabled = !offline && !recording,
                )

                // The action button appears only when there is something to stop or send. For
                // example, text containing only spaces with no images while idle counts as blank
                // and shows no button, but the same text with an attached image shows it.
                if (generating || text.isNotBlank() || hasImages) {
                    Surface(
                        shape = CircleShape,
                        color = if (generating || canSend) {
                            MaterialTheme.colorScheme.primary
                        } else {
                            MaterialTheme.colorScheme.surfaceVariant
                        },
                        modifier = Modifier.padding(bottom = 3.dp),
                    ) {
                        // One button serves both stop and send, and generating takes priority.
                        // While generating, it is enabled unless a stop is already in progress or
                        // the device is offline. Otherwise it depends on canSend alone, so the
                        // offline check for sending rests with the caller.
                        IconButton(
                            onClick = { if (generating) onStop() else onSend() },
                            enabled = if (generating) (!stopping && !offline) else canSend,
                            modifier = Modifier.size(48.dp),
                        ) {
                            Icon(
                                imageVector = if (generating) AppIcons.stop else AppIcons.send,
                                contentDescription = stringResource(if (generating) R.string.chat_stop else R.string.chat_send),
                                modifier = Modifier.size(22.dp),
                                tint = if (generating || canSend) {
                                    MaterialTheme.colorScheme.onPrimary
                                } else {
                                    MaterialTheme.colorScheme.onSurfaceVariant
                                },
                            )
                        }
                    }
                }
            }

            // The tray sits below the input row, so opening it grows the bar downward. That change
            // in height is animated by the parent column.
            if (attachmentsOpen) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each option closes the tray before invoking its picker callback, so the tray
                    // is already closed when the user returns. attachmentsEnabled gates both
                    // options separately from the toggle that opened the tray.
                    TextButton(
                        onClick = { attachmentsOpen = false; onGallery() },
                        enabled = attachmentsEnabled,
                        content = {
                            Column(
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.spacedBy(12.dp),
                            ) {
                                // The icon's content description is null because the text label
                                // below already names the option for accessibility.
                                Icon(AppIcons.image, null, Modifier.size(34.dp), MaterialTheme.colorScheme.onSurface)
                                Text(
                                    stringResource(R.string.gallery),
                                    style = MaterialTheme.typography.bodyMedium,
                                    textAlign = TextAlign.Center,
                                    color = MaterialTheme.colorScheme.onSurface,
                                )
                            }
                        },
                    )
                    TextButton(
                        onClick = { attachmentsOpen = false; onCamera() },
                        enabled = attachmentsEnabled,
                        content = {
                            Column(
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.spacedBy(12.dp),
                            ) {
                                // The camera option mirrors the gallery option: same icon size,
                                // color and label style, so the two tiles line up side by side.
                                Icon(AppIcons.camera, null, Modifier.size(34.dp), MaterialTheme.colorScheme.onSurface)
                                Text(
                                    stringResource(R.string.camera),
                                    style = MaterialTheme.typography.bodyMedium,
                                    textAlign = TextAlign.Center,
                                    color = MaterialTheme.colorScheme.onSurface,
                                )
                            }
                        },
                    )
                }
            }
        }
    }
}
