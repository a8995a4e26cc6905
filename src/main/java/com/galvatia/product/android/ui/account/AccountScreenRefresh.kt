/*
 * Wraps the view model's refresh call as a no-argument callback object.
 */
package com.galvatia.product.android.ui.account

internal class AccountScreenRefresh(private val viewModel: AccountViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
