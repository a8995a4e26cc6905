/*
 * Because LoginOutcome is sealed, a when over it can cover both results without an else branch.
 */
package com.galvatia.product.android.auth

/**
 * Result of a login: either authenticated, or a challenge that has to be
 * completed before the new device is let in.
 */
sealed interface LoginOutcome {
    data class Authenticated(val email: String) : LoginOutcome
    data class NewDeviceChallenge(val challengeId: String, val expiresIn: Int) : LoginOutcome
}
