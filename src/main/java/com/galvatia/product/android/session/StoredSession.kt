/*
 * Persisted session: a refresh token, the Instant it expires, and its identity.
 */
package com.galvatia.product.android.session

import java.time.Instant

data class StoredSession(
    val refreshToken: String,
    val refreshExpiresAt: Instant,
    val identity: SessionIdentity,
)
