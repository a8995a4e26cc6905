/*
 * Wraps the view model's requestRevoke call as a one-argument callback that takes the chosen
 * device.
 */
package com.galvatia.product.android.ui.account

import com.galvatia.product.android.account.Device

internal class AccountScreenRequestRevoke(private val viewModel: AccountViewModel) : (Device) -> Unit {
    override fun invoke(device: Device) {
        viewModel.requestRevoke(device)
    }
}
