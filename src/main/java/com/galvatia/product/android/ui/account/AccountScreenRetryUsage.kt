/*
 * Wraps the view model's retryUsage call as a no-argument callback object.
 */
package com.galvatia.product.android.ui.account

internal class AccountScreenRetryUsage(private val viewModel: AccountViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.retryUsage()
    }
}
