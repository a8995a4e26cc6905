/*
 * Groups one main tab's route string, integer label and vector icon.
 */
package com.galvatia.product.android.ui

import androidx.compose.ui.graphics.vector.ImageVector

internal data class MainTab(
    val route: String,
    val label: Int,
    val icon: ImageVector
)
