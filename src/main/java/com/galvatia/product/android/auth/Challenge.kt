/*
 * Pairs a challenge identifier with its expiresIn value as plain data.
 */
package com.galvatia.product.android.auth

data class Challenge(val challengeId: String, val expiresIn: Int)
