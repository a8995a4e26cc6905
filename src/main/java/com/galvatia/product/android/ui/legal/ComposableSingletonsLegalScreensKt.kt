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
    internal val legalTopBar: @Composable () -> Unit = {
        MobileTopBar(stringResource(R.string.legal_title))
    }
    /**
     * The RowScope receiver lets this lambda be passed to slots whose content is laid out in a
     * row, such as Material3 button content.
     */
    internal val acceptLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.legal_accept))
    }
    internal val declineLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.legal_decline))
    }
    internal val retryLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.retry))
    }
    internal val deleteAccountTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.delete_account))
    }
    internal val codeLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.six_digit_code))
    }
    internal val resendCodeLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.resend_code))
    }
    internal val confirmDeletionLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.delete_account_confirm))
    }
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }
    internal val confirmDeletionTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.delete_account_title))
    }
    internal val confirmDeletionWarning: @Composable () -> Unit = {
        Text(stringResource(R.string.delete_account_confirm_warning))
    }
}
