package com.galvatia.product.android.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * 一套可选的主题配色。
 *
 * @property id    主题标识。
 * @property label 展示名（中文）。
 */
data class TapestryPalette(
    val id: String,
    val label: String,
    val accent: Color,
    val accentStrong: Color,
    val accentSoft: Color,
    val accentBright: Color,
    val gradientStart: Color,
    val gradientEnd: Color,
    val sidebarFrom: Color,
    val sidebarTo: Color,
)
