/*
 * The icons the screens share, as vectors in code (the app ships no icon drawables). Material's
 * core icons are used where they have one; the few they lack are drawn here as one plain path each
 * on a 24-unit grid, filled even-odd so inner shapes cut holes.
 */
package com.galvatia.product.android.ui.design

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

object AppIcons {
    val back: ImageVector = Icons.AutoMirrored.Filled.ArrowBack
    val close: ImageVector = Icons.Filled.Close
    val plus: ImageVector = Icons.Filled.Add
    val send: ImageVector = Icons.AutoMirrored.Filled.Send
    val search: ImageVector = Icons.Filled.Search

    /** Tab icons: characters, conversations, settings. */
    val characters: ImageVector = Icons.Filled.Person
    val conversations: ImageVector = Icons.AutoMirrored.Filled.List
    val settings: ImageVector = Icons.Filled.Settings

    /** A capsule on a U-shaped stand with a foot. */
    val mic: ImageVector = icon(
        "mic",
        "M9,5 A3,3 0 0 1 15,5 V11 A3,3 0 0 1 9,11 Z " +
            "M5,10 H7 A5,5 0 0 0 17,10 H19 A7,7 0 0 1 13,16.93 V20 H16 V22 H8 V20 H11 V16.93 A7,7 0 0 1 5,10 Z",
    )

    /** A square. */
    val stop: ImageVector = icon("stop", "M6,6 H18 V18 H6 Z")

    /** A frame holding two hills and a sun. */
    val image: ImageVector = icon(
        "image",
        "M3,4 H21 V20 H3 Z M5,6 V18 H19 V6 Z M6,17 L10,11 L13,15 L15,12.5 L18,17 Z " +
            "M14,9 A1.5,1.5 0 1 0 17,9 A1.5,1.5 0 1 0 14,9 Z",
    )

    /** A body with a raised top and a ringed lens. */
    val camera: ImageVector = icon(
        "camera",
        "M3,7 H7.5 L9,5 H15 L16.5,7 H21 V19 H3 Z M8.5,13 A3.5,3.5 0 1 0 15.5,13 A3.5,3.5 0 1 0 8.5,13 Z " +
            "M10,13 A2,2 0 1 0 14,13 A2,2 0 1 0 10,13 Z",
    )

    /** A speaker cone and one sound wave. */
    val volume: ImageVector = icon(
        "volume",
        "M3,9 H7 L12,5 V19 L7,15 H3 Z M14,7.5 A4.5,4.5 0 0 1 14,16.5 V14.5 A2.5,2.5 0 0 0 14,9.5 Z",
    )

    /** A board with two rows of keys and a space bar. */
    val keyboard: ImageVector = icon(
        "keyboard",
        "M2,6 H22 V18 H2 Z " +
            "M4,8 h2 v2 h-2 Z M7.5,8 h2 v2 h-2 Z M11,8 h2 v2 h-2 Z M14.5,8 h2 v2 h-2 Z M18,8 h2 v2 h-2 Z " +
            "M4,11 h2 v2 h-2 Z M7.5,11 h2 v2 h-2 Z M11,11 h2 v2 h-2 Z M14.5,11 h2 v2 h-2 Z M18,11 h2 v2 h-2 Z " +
            "M7,14.5 H17 V16 H7 Z",
    )

    private fun icon(name: String, pathData: String): ImageVector =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
            .addPath(addPathNodes(pathData), pathFillType = PathFillType.EvenOdd, fill = SolidColor(Color.Black))
            .build()
}
