/*
 * Reports pairing as success or as failure with a code and message.
 */
package com.galvatia.product.android.sync

sealed interface PairingOutcome {
    data object Paired : PairingOutcome
    data class Failed(val code: String, val message: String) : PairingOutcome
}
