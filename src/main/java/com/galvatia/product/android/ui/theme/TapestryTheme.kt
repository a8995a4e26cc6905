/*
 * The app's Material 3 theme. The colour scheme is built from the palette that the appearance
 * settings name, so choosing another palette recolours every screen at once. Light only: the
 * activity draws dark system-bar icons.
 */
package com.galvatia.product.android.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.galvatia.product.android.ui.appearance.AppearanceState

@Composable
fun TapestryTheme(appearance: AppearanceState, content: @Composable () -> Unit) {
    val palette = paletteOf(appearance.paletteId)
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = palette.accent,
            onPrimary = Color.White,
            primaryContainer = palette.accentSoft,
            onPrimaryContainer = palette.accentStrong,
            secondary = palette.accentBright,
            onSecondary = Color.White,
            secondaryContainer = palette.accentSoft,
            onSecondaryContainer = palette.accentStrong,
            background = Color(0xFFF8FAFC),
            onBackground = Ink,
            surface = Surface,
            onSurface = Ink,
            surfaceVariant = Color(0xFFF1F5F9),
            onSurfaceVariant = Muted,
            surfaceContainerLowest = Surface,
            surfaceContainerLow = Color(0xFFF8FAFC),
            surfaceContainer = Color(0xFFF1F5F9),
            surfaceContainerHigh = Color(0xFFEAEFF4),
            surfaceContainerHighest = Color(0xFFE2E8F0),
            outline = Color(0xFF94A3B8),
            outlineVariant = Color(0xFFCBD5E1),
        ),
        content = content,
    )
}
