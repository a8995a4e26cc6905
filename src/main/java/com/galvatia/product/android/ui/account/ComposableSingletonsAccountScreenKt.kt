/*
 * Holds four shared composable lambdas, each drawing one localized label inside a RowScope so it
 * can serve as row-shaped content. Each string is looked up through stringResource when composed,
 * so it follows the current configuration. Because these are vals on an object, every caller gets
 * the same instance.
 */
package com.galvatia.product.android.ui.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.galvatia.product.android.R

internal object ComposableSingletonsAccountScreenKt {
    /**
     * Draws the logout label in the theme's error color, unlike the other labels here, which keep
     * the default text color.
     */
    internal val logoutLabel: @Composable RowScope.() -> Unit =
        {
            Text(
                text = stringResource(R.string.logout),
                color = MaterialTheme.colorScheme.error,
            )
        }

    /**
     * Retry label with default styling.
     */
    internal val retryLabel: @Composable RowScope.() -> Unit =
        {
            Text(text = stringResource(R.string.retry))
        }

    internal val confirmLabel: @Composable RowScope.() -> Unit =
        {
            Text(text = stringResource(R.string.confirm))
        }

    /**
     * Cancel label with default styling, matching the confirm label above.
     */
    internal val cancelLabel: @Composable RowScope.() -> Unit =
        {
            Text(text = stringResource(R.string.cancel))
        }
}
