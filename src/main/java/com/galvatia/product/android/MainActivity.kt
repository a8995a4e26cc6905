/*
 * Sets up edge-to-edge system bars and shows the Compose UI, themed by the current appearance
 * state from the application's shared container.
 */
package com.galvatia.product.android

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import com.galvatia.product.android.ui.TapestryRoot
import com.galvatia.product.android.ui.theme.TapestryTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both bars use the light style, so their icons are dark. The navigation bar's darkScrim
        // is black rather than transparent.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(scrim = Color.TRANSPARENT, darkScrim = Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(scrim = Color.TRANSPARENT, darkScrim = Color.BLACK),
        )
        setContent {
            // This assumes TapestryApplication is the application class; any other class makes
            // this cast throw.
            val container = (LocalContext.current.applicationContext as TapestryApplication).container
            // Collected as state, so a change in appearance recomposes the theme and everything
            // under it.
            val appearance by container.appearanceStore.state.collectAsState()
            TapestryTheme(appearance = appearance) {
                TapestryRoot(container)
            }
        }
    }
}
