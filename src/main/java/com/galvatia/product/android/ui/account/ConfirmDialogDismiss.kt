/*
 * Wraps the view model's dismissConfirm call as a no-argument callback object.
 */
package com.galvatia.product.android.ui.account

internal class ConfirmDialogDismiss(private val viewModel: AccountViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.dismissConfirm()
    }
}
