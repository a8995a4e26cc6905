/*
 * Sealed set of session states: restoring, storage unavailable with a message, logged out with a
 * reason defaulting to NONE, or active.
 */
package com.galvatia.product.android.session

sealed interface SessionState {
    data object Restoring : SessionState

    data class StorageUnavailable(
        val message: String,
    ) : SessionState

    data class LoggedOut(
        val reason: LogoutReason = LogoutReason.NONE,
    ) : SessionState

    data class Active(
        val identity: SessionIdentity,
        val offline: Boolean,
    ) : SessionState
}
