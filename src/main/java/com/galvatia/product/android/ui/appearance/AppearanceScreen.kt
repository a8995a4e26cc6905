/*
 * The appearance settings: the colour palette, the global background image (picked from the photo
 * picker or removed) and the opacities of the background scrim and the chat bubbles. Every choice
 * is written to AppearanceStore at once, and the app's theme and background follow its state, this
 * screen included.
 */
package com.galvatia.product.android.ui.appearance

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.galvatia.product.android.AppContainer
import com.galvatia.product.android.ui.design.MobileTopBar
import com.galvatia.product.android.ui.theme.TapestryPalette
import com.galvatia.product.android.ui.theme.TapestryPalettes
import com.galvatia.product.android.ui.theme.paletteOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Collects the store's state as Compose state, so each store write recomposes the screen and the
 * values read below. The busy flag and error message are local to this screen and are kept across
 * recompositions only.
 */
@Composable
fun AppearanceScreen(container: AppContainer, onBack: () -> Unit) {
    val store = container.appearanceStore
    val appearance by store.state.collectAsState()
    // Coroutines launched here are cancelled when the screen leaves the composition, so leaving
    // the screen during a background pick also cancels that pick's coroutine.
    val scope = rememberCoroutineScope()
    // The busy flag and the error message are handed to pickGlobalBackground together with the
    // store and the picked uri. This screen only reads them: busy disables both buttons and shows
    // the spinner, and a non-null error is shown under the buttons.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // A null uri means the picker closed with nothing chosen, so nothing happens. Otherwise the
    // pick runs in the screen's scope, not in the result callback.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch { pickGlobalBackground(store, uri, busy, error) }
    }
    // Re-read whenever a background file changes (assetsVersion counts those changes).
    val hasBackground = remember(appearance.assetsVersion) { store.hasGlobalBackground() }
    // Starts as null and restarts whenever assetsVersion changes. The file is decoded on the IO
    // dispatcher to keep it off the main thread. When no file exists, takeIf yields null. For
    // example, after the background is removed and the version changes, the preview becomes null
    // and only the gradient shows.
    val preview by produceState<Bitmap?>(null, appearance.assetsVersion) {
        value = withContext(Dispatchers.IO) { store.globalBackgroundFile().takeIf { it.isFile }?.let(::decodeBackgroundBitmap) }
    }
    // Remembered per store, so OpacitySlider receives the same callback object on every
    // recomposition rather than a new one.
    val setBackgroundOpacity = remember(store) { SetBackgroundOpacityReference(store) }
    val setBubbleOpacity = remember(store) { SetBubbleOpacityReference(store) }
    // Resolves the stored id to a palette. Its gradient is the preview's base, which is seen
    // whenever no preview bitmap is drawn over it.
    val palette = paletteOf(appearance.paletteId)

    // The file is passed only when hasBackground is true. This makes the screen's own background
    // follow the same store state as the rest of the app.
    AppBackground(appearance, store.globalBackgroundFile().takeIf { hasBackground }) {
        Column(Modifier.fillMaxSize()) {
            MobileTopBar("外观", onBack)
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Splits the palettes into rows of two; when the count is odd, the last row holds
                // one.
                Section("主题配色") {
                    TapestryPalettes.chunked(2).forEach { row ->
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            // Each swatch takes an equal share of the row through weight(1f).
                            // Selecting a swatch writes its id to the store straight away.
                            row.forEach { item ->
                                PaletteSwatch(
                                    palette = item,
                                    selected = item.id == appearance.paletteId,
                                    onClick = { store.setPalette(item.id) },
                                    modifier = Modifier.weight(1f),
                                )
                            }
                            // Fills the empty half of a one-item row, so a lone swatch keeps half
                            // the width. For example, five palettes give rows of 2, 2 and 1, and
                            // only the last row gets the spacer.
                            if (row.size == 1) Spacer(Modifier.weight(1f))
                        }
                    }
                }

                Section("全局背景") {
                    // Layers, from bottom to top: the palette gradient, the cropped background
                    // image, the scrim, and a sample bubble anchored at the bottom end.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(160.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .background(Brush.linearGradient(listOf(palette.gradientStart, palette.gradientEnd))),
                        contentAlignment = Alignment.BottomEnd,
                    ) {
                        preview?.let {
                            Image(
                                bitmap = it.asImageBitmap(),
                                contentDescription = "背景预览",
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop,
                            )
                            // The scrim's alpha is clamped to 0 through 0.45. A slider value of
                            // 0.8 therefore previews at 0.45, while 0.3 previews at 0.3.
                            Box(
                                Modifier
                                    .fillMaxSize()
                                    .background(Color(0xFFF1F5F9).copy(alpha = appearance.backgroundOpacity.coerceIn(0f, 0.45f))),
                            )
                        }
                        // A sample reply bubble at the chosen bubble opacity.
                        Text(
                            "你好，今天过得怎么样？",
                            modifier = Modifier
                                .padding(12.dp)
                                .background(Color.White.copy(alpha = appearance.bubbleOpacity), RoundedCornerShape(14.dp))
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    // Follows hasBackground rather than preview, so it reports a background as set
                    // even while the bitmap is still decoding.
                    Text(
                        if (hasBackground) "已设置全局背景图片。" else "未设置背景图片，使用主题渐变。",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Asks the photo picker for images only. The button is disabled while
                        // busy, so a second pick cannot start over a running one.
                        OutlinedButton(
                            onClick = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                            enabled = !busy.value,
                        ) { Text(if (hasBackground) "更换图片" else "选择图片") }
                        // Offered only while a background exists. Removal calls the store directly
                        // and does not go through the busy flag.
                        if (hasBackground) {
                            OutlinedButton(
                                onClick = { store.clearGlobalBackground() },
                                enabled = !busy.value,
                                content = ComposableSingletonsAppearanceScreen.removeButtonContent,
                            )
                        }
                        // The spinner sits beside the buttons for as long as busy is true.
                        if (busy.value) CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
                    }
                    // Shows the message from the last pick attempt, if any, in the error colour.
                    error.value?.let {
                        Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                    }
                }

                // Both sliders use Slider's default 0 to 1 range, and each drag step writes to the
                // store at once.
                Section("透明度") {
                    OpacitySlider("背景遮罩", appearance.backgroundOpacity, setBackgroundOpacity)
                    OpacitySlider("聊天气泡", appearance.bubbleOpacity, setBubbleOpacity)
                }
            }
        }
    }
}

/**
 * A radio-style swatch: the click role is RadioButton and the selected state is exposed to
 * accessibility. When selected, it draws a 2 dp border in the palette's accent, its label is
 * prefixed with a check mark and the label takes the accent colour. Otherwise the border is 1 dp
 * in the outline colour.
 */
@Composable
private fun PaletteSwatch(palette: TapestryPalette, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .border(
                width = if (selected) 2.dp else 1.dp,
                color = if (selected) palette.accent else MaterialTheme.colorScheme.outlineVariant,
                shape = RoundedCornerShape(14.dp),
            )
            .clickable(role = Role.RadioButton, onClick = onClick)
            .semantics { this.selected = selected }
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // A gradient bar of the palette with a small accent dot at its end edge.
        Box(
            Modifier
                .fillMaxWidth()
                .height(40.dp)
                .background(Brush.horizontalGradient(listOf(palette.gradientStart, palette.gradientEnd)), RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.CenterEnd,
        ) {
            Box(
                Modifier
                    .padding(end = 8.dp)
                    .size(16.dp)
                    .background(palette.accent, RoundedCornerShape(8.dp)),
            )
        }
        Text(
            (if (selected) "✓ " else "") + palette.label,
            style = MaterialTheme.typography.labelLarge,
            color = if (selected) palette.accent else MaterialTheme.colorScheme.onSurface,
        )
    }
}

/**
 * A labelled slider that shows the value as a whole percentage, truncated: 0.456 reads as 45%. The
 * label doubles as the slider's content description.
 */
@Composable
private fun OpacitySlider(label: String, value: Float, onValueChange: (Float) -> Unit) {
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
            Text(
                "${(value * 100).toInt()}%",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Slider(value = value, onValueChange = onValueChange, modifier = Modifier.semantics { contentDescription = label })
    }
}

@Composable
private fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The card's surface is 94% opaque, so the chosen background shows faintly through every
    // section.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.94f)),
    ) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}
