/*
 * Holds one immutable snapshot of the account screen. The defaults describe the state before
 * anything has loaded: usage and devices are Loading, and there is no identity, revoke,
 * confirmation or message.
 */
package com.galvatia.product.android.ui.account

import com.galvatia.product.android.account.Device
import com.galvatia.product.android.account.UsageToday
import com.galvatia.product.android.session.SessionIdentity

data class AccountUiState(
    val identity: SessionIdentity? = null,
    val offline: Boolean = false,
    val usage: SectionState<UsageToday>? = SectionState.Loading,
    val devices: SectionState<List<Device>>? = SectionState.Loading,
    val pendingRevokeId: String? = null,
    val busy: Boolean = false,
    val confirm: ConfirmAction? = null,
    val message: String? = null,
)
