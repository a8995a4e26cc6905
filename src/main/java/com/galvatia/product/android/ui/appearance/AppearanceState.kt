/*
 * Holds appearance settings with defaults for palette id, two opacities and assetsVersion.
 */
package com.galvatia.product.android.ui.appearance

import com.galvatia.product.android.ui.theme.DefaultPalette

data class AppearanceState(
    val paletteId: String = DefaultPalette.id,
    val backgroundOpacity: Float = 0.85f,
    val bubbleOpacity: Float = 0.28f,
    val assetsVersion: Long = 0,
)
