package com.galvatia.product.android.session

/**
 * The outcome of a logout: whether the local session was cleared and whether the server revoked
 * it. The two are reported separately, so they can differ.
 */
data class LogoutResult(val localCleared: Boolean, val remoteRevoked: Boolean)
