/*
 * Holds appearance settings with defaults for palette id, two opacities and assetsVersion.
 */
package com.galvatia.product.android.ui.appearance

import com.galvatia.product.android.ui.theme.defaultPalette

data class AppearanceState(
    val paletteId: String = defaultPalette.id,
    val backgroundOpacity: Float = 0.85f,
    val bubbleOpacity: Float = 0.28f,
    val assetsVersion: Long = 0,
)
