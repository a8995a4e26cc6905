/*
 * A closed set of actions awaiting confirmation; only Revoke carries data, its Device.
 */
package com.galvatia.product.android.ui.account

import com.galvatia.product.android.account.Device

sealed interface ConfirmAction {
    data object Logout : ConfirmAction

    data object LogoutAll : ConfirmAction

    data class Revoke(val device: Device) : ConfirmAction
}
