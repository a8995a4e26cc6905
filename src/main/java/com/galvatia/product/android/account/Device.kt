/*
 * Describes one account device, which counts as revoked whenever revokedAt is non-null.
 */
package com.galvatia.product.android.account

import java.time.Instant

data class Device(
    val deviceId: String,
    val displayName: String,
    val createdAt: Instant?,
    val lastSeenAt: Instant?,
    val revokedAt: Instant?,
) {
    val isRevoked: Boolean get() = revokedAt != null
}
