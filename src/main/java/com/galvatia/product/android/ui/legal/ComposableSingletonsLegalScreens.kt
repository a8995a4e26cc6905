/*
 * Holds fixed composable lambdas that each show one string resource, either as a MobileTopBar
 * title or as a Text. Each one is a single val in an object, so callers reuse the same lambda
 * instance instead of building a new one on every composition. The strings are looked up with
 * stringResource only when a lambda runs, so they follow the current configuration.
 */
package com.galvatia.product.android.ui.legal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.galvatia.product.android.R
import com.galvatia.product.android.ui.design.MobileTopBar

/**
 * Shared composable lambdas used by the legal and account screens.
 */
object ComposableSingletonsLegalScreensKt {
    internal val `lambda$911167513`: @Composable () -> Unit = {
        MobileTopBar(stringResource(R.string.legal_title))
    }
    /**
     * The RowScope receiver lets this lambda be passed to slots whose content is laid out in a
     * row, such as Material3 button content.
     */
    internal val `lambda$1269961423`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.legal_accept))
    }
    internal val `lambda$1364634914`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.legal_decline))
    }
    internal val `lambda$-679268423`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.retry))
    }
    internal val `lambda$179528049`: @Composable () -> Unit = {
        Text(stringResource(R.string.delete_account))
    }
    internal val `lambda$-1782122442`: @Composable () -> Unit = {
        Text(stringResource(R.string.six_digit_code))
    }
    internal val `lambda$-1012524135`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.resend_code))
    }
    internal val `lambda$815277051`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.delete_account_confirm))
    }
    internal val `lambda$-1582710787`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }
    internal val `lambda$1727804034`: @Composable () -> Unit = {
        Text(stringResource(R.string.delete_account_title))
    }
    internal val `lambda$-1618673533`: @Composable () -> Unit = {
        Text(stringResource(R.string.delete_account_confirm_warning))
    }
}
