/*
 * Wraps the view model's requestLogoutAll call as a no-argument callback object.
 */
package com.galvatia.product.android.ui.account

internal class AccountScreenRequestLogoutAll(private val viewModel: AccountViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.requestLogoutAll()
    }
}
