/*
 * Wraps the view model's retryDevices call as a no-argument callback object.
 */
package com.galvatia.product.android.ui.account

internal class AccountScreenRetryDevices(private val viewModel: AccountViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.retryDevices()
    }
}
