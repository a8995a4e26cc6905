/*
 * Draws full-screen backgrounds behind composable content, each loading a bitmap from a file on
 * the IO dispatcher. When the image loads, it is cropped to fill the screen and covered by a
 * tinted scrim whose opacity comes from the appearance state. AppBackground falls back to a
 * palette gradient when there is no image. CharacterBackground then draws nothing behind its
 * content.
 */
package com.galvatia.product.android.ui.appearance

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import com.galvatia.product.android.ui.theme.paletteOf
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun AppBackground(
    appearance: AppearanceState,
    globalBackground: File?,
    content: @Composable () -> Unit,
) {
    // Decoded off the main thread; a file that fails to decode yields no image.
    val bitmap by produceState<Bitmap?>(null, globalBackground?.path, globalBackground?.lastModified(), appearance.assetsVersion) {
        // The producer reruns when the path, the file's modification time or assetsVersion
        // changes, so overwriting the same file reloads it. A null file resets the image to null.
        value = globalBackground?.let {
            withContext(Dispatchers.IO) {
                runCatching { BitmapFactory.decodeFile(it.path) }.getOrNull()
            }
        }
    }
    // Used only by the gradient fallback below.
    val palette = paletteOf(appearance.paletteId)
    Box(Modifier.fillMaxSize()) {
        // A null bitmap, from a missing file or a failed decode, selects the gradient instead. For
        // the scrim, a backgroundOpacity of 0.8 becomes 0.45 and -0.2 becomes 0.
        bitmap?.let {
            Image(
                bitmap = it.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // Light scrim over the image, its opacity capped at 0.45.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color(0xFFF1F5F9).copy(alpha = appearance.backgroundOpacity.coerceIn(0f, 0.45f))),
            )
        } ?: Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            palette.gradientStart.copy(alpha = 0.34f),
                            Color(0xFFF8FAFC),
                            palette.gradientEnd.copy(alpha = 0.18f),
                        ),
                    ),
                ),
        )
        // Content is drawn last, so it sits above the image, scrim or gradient.
        content()
    }
}

@Composable
fun CharacterBackground(
    appearance: AppearanceState,
    file: File?,
    content: @Composable () -> Unit,
) {
    val bitmap by produceState<Bitmap?>(null, file?.path, file?.lastModified(), appearance.assetsVersion) {
        value = file?.let {
            withContext(Dispatchers.IO) {
                runCatching { BitmapFactory.decodeFile(it.path) }.getOrNull()
            }
        }
    }
    Box(Modifier.fillMaxSize()) {
        bitmap?.let {
            Image(
                bitmap = it.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // The scrim uses a slightly lighter tint than AppBackground but the same clamp, so 0.3
            // stays 0.3.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color(0xFFF8FAFC).copy(alpha = appearance.backgroundOpacity.coerceIn(0f, 0.45f))),
            )
        }
        // With no bitmap, the content is the only layer drawn here.
        content()
    }
}
