/*
 * Holds shared composable lambdas that draw the localized labels for sync, unpair and pairing-code
 * actions. All but the last take a RowScope receiver. Strings resolve through stringResource at
 * composition time, and the unpair labels use the theme's error color. Each val on the object is
 * one instance shared by every caller.
 */
package com.galvatia.product.android.ui.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.galvatia.product.android.R

internal object ComposableSingletonsSyncCardKt {
    internal val syncNowLabel: @Composable RowScope.() -> Unit =
        {
            Text(text = stringResource(R.string.sync_now))
        }

    /**
     * Error color sets the unpair label apart from the neutral sync and scan labels.
     */
    internal val unpairLabel: @Composable RowScope.() -> Unit =
        {
            Text(
                text = stringResource(R.string.unpair),
                color = MaterialTheme.colorScheme.error,
            )
        }

    internal val scanPairingCodeLabel: @Composable RowScope.() -> Unit =
        {
            Text(text = stringResource(R.string.scan_pairing_code))
        }

    /**
     * Also drawn in the error color, like the first unpair label.
     */
    internal val unpairConfirmLabel: @Composable RowScope.() -> Unit =
        {
            Text(
                text = stringResource(R.string.unpair_confirm),
                color = MaterialTheme.colorScheme.error,
            )
        }

    internal val unpairCancelLabel: @Composable RowScope.() -> Unit =
        {
            Text(text = stringResource(R.string.cancel))
        }

    /**
     * Unlike the others, this lambda has no RowScope receiver, so it fits a slot typed as a plain
     * composable.
     */
    internal val unpairTitle: @Composable () -> Unit =
        {
            Text(text = stringResource(R.string.unpair_title))
        }
}
