/*
 * Holds one shared composable lambda that draws the localized install-update label inside a
 * RowScope, resolved through stringResource when composed.
 */
package com.galvatia.product.android.ui.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.galvatia.product.android.R

internal object ComposableSingletonsUpdateCardKt {
    internal val installUpdateLabel: @Composable RowScope.() -> Unit =
        {
            Text(text = stringResource(R.string.install_update))
        }
}
