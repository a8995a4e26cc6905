/*
 * Renders a press-and-hold voice recording control. Pressing down starts recording through
 * onStart, and releasing every pointer ends it through onFinish. Sliding up past a threshold turns
 * that finish into a cancellation. Both the gesture loop and the accessibility click read the
 * latest callbacks through rememberUpdatedState holders, so the pointerInput block, keyed only on
 * enabled, is not restarted when the callbacks change. The label shows transcribing, elapsed time
 * or a hold prompt, and an amplitude bar and cancel hint appear while recording.
 */
package com.galvatia.product.android.ui.chat

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.galvatia.product.android.R

@Composable
fun VoiceInputButton(
    enabled: Boolean,
    recording: Boolean,
    transcribing: Boolean,
    onStart: () -> Unit,
    onFinish: (cancelled: Boolean) -> Unit,
    modifier: Modifier = Modifier,
    recordingSeconds: Int = 0,
    recordingAmplitude: Float = 0f,
) {
    // Without these holders, the long-lived gesture coroutine would keep calling the callbacks
    // captured on its first composition.
    val currentOnStart by rememberUpdatedState(onStart)
    val currentOnFinish by rememberUpdatedState(onFinish)
    val containerColor = MaterialTheme.colorScheme.surfaceVariant
    val shape = RoundedCornerShape(24.dp)

    Surface(
        modifier = modifier
            .sizeIn(minWidth = 48.dp, minHeight = 48.dp)
            .semantics(mergeDescendants = true) {
                role = Role.Button
                if (!enabled) disabled()
                // Holding is not available through accessibility services, so a click toggles
                // instead: it starts when idle and finishes without cancelling when recording.
                // Returning enabled reports whether the action was handled.
                onClick {
                    if (enabled) {
                        if (recording) currentOnFinish(false) else currentOnStart()
                    }
                    enabled
                }
            }
            .pointerInput(enabled) {
                // When disabled, no gesture loop runs at all; because enabled is the key, flipping
                // it restarts this block.
                if (!enabled) return@pointerInput
                awaitEachGesture {
                    val down = awaitFirstDown()
                    // Consuming the down keeps enclosing gesture handlers from also reacting to
                    // this press.
                    down.consume()
                    currentOnStart()
                    var finished = false
                    var cancelled = false
                    try {
                        while (true) {
                            val event = awaitPointerEvent()
                            // Sliding a pointer up by more than 48dp cancels the recording.
                            if (event.changes.any { it.position.y < down.position.y - 48.dp.toPx() }) {
                                // Once set, cancelled stays true even if the pointer slides back
                                // below the threshold before release.
                                cancelled = true
                            }
                            event.changes.forEach { it.consume() }
                            // The gesture ends only when no pointer is still pressed, so with two
                            // fingers down, lifting one keeps recording.
                            if (event.changes.none { it.pressed }) {
                                finished = true
                                currentOnFinish(cancelled)
                                break
                            }
                        }
                    } finally {
                        // This runs when the gesture coroutine is cancelled before release, for
                        // example when enabled changes or the button leaves composition. The
                        // recording is then finished as cancelled, so every onStart gets exactly
                        // one onFinish.
                        if (!finished) currentOnFinish(true)
                    }
                }
            },
        shape = shape,
        color = containerColor,
    ) {
        Box(
            modifier = Modifier.padding(horizontal = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = when {
                        // Transcribing is checked first, so it wins if recording is still true at
                        // the same time.
                        transcribing -> stringResource(R.string.voice_transcribing)
                        recording -> stringResource(
                            R.string.voice_recording,
                            recordingSeconds / 60,
                            recordingSeconds % 60,
                        )
                        else -> stringResource(R.string.voice_hold)
                    },
                    color = if (enabled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                )
                if (recording) {
                    LinearProgressIndicator(
                        progress = { recordingAmplitude },
                        modifier = Modifier.width(96.dp),
                    )
                    Text(
                        text = stringResource(R.string.voice_cancel_hint),
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}
