/*
 * Holds one shared composable lambda that shows the fixed 移除 label as Row content, so the same
 * instance is reused.
 */
package com.galvatia.product.android.ui.appearance

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsAppearanceScreen {
    /** Content of the outlined "remove" button on the appearance screen. */
    val removeButtonContent: @Composable RowScope.() -> Unit = {
        Text("移除")
    }
}
