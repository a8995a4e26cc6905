/*
 * Wraps the view model's requestLogout call as a no-argument callback object.
 */
package com.galvatia.product.android.ui.account

internal class AccountScreenRequestLogout(private val viewModel: AccountViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.requestLogout()
    }
}
