/*
 * Holds four shared composable lambdas, each drawing one localized label inside a RowScope so it
 * can serve as row-shaped content. Each string is looked up through stringResource when composed,
 * so it follows the current configuration. Because these are vals on an object, every caller gets
 * the same instance.
 */
@file:Suppress("ktlint:standard:property-naming")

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
    internal val `lambda$-1384354961`: @Composable RowScope.() -> Unit =
        {
            Text(
                text = stringResource(R.string.logout),
                color = MaterialTheme.colorScheme.error,
            )
        }

    /**
     * Retry label with default styling.
     */
    internal val `lambda$2138847541`: @Composable RowScope.() -> Unit =
        {
            Text(text = stringResource(R.string.retry))
        }

    internal val `lambda$842805605`: @Composable RowScope.() -> Unit =
        {
            Text(text = stringResource(R.string.confirm))
        }

    /**
     * Cancel label with default styling, matching the confirm label above.
     */
    internal val `lambda$-1293077597`: @Composable RowScope.() -> Unit =
        {
            Text(text = stringResource(R.string.cancel))
        }
}
