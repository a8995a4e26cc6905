/*
 * The icons the screens share, all from Material's icon sets (the app ships no icon drawables).
 */
package com.galvatia.product.android.ui.design

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Stop
import androidx.compose.ui.graphics.vector.ImageVector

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

    val mic: ImageVector = Icons.Filled.Mic
    val stop: ImageVector = Icons.Filled.Stop
    val image: ImageVector = Icons.Filled.Image
    val camera: ImageVector = Icons.Filled.PhotoCamera
    val volume: ImageVector = Icons.AutoMirrored.Filled.VolumeUp
    val keyboard: ImageVector = Icons.Filled.Keyboard
}
