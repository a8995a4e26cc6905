/*
 * Wraps the view model's confirm call as a no-argument callback object.
 */
package com.galvatia.product.android.ui.account

internal class ConfirmDialogConfirm(private val viewModel: AccountViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.confirm()
    }
}
