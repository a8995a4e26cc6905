/*
 * Models which auth screen is shown as a closed set of steps. The verification and
 * reset-completion steps carry the challenge id, email and expiry needed to finish that challenge.
 */
package com.galvatia.product.android.ui.auth

sealed interface AuthStep {
    data object Login : AuthStep
    data object Register : AuthStep
    data class VerifyEmail(
        val challengeId: String,
        val email: String,
        val expiresAtMillis: Long,
    ) : AuthStep
    data class VerifyDevice(
        val challengeId: String,
        val email: String,
        val expiresAtMillis: Long,
    ) : AuthStep
    data object ResetRequest : AuthStep
    data class ResetComplete(
        val challengeId: String,
        val email: String,
        val expiresAtMillis: Long,
    ) : AuthStep
}
