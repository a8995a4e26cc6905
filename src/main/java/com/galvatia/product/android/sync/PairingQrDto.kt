/*
 * Pairing fields as a kotlinx.serialization record, with snake_case JSON keys mapped onto
 * camelCase properties.
 */
package com.galvatia.product.android.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fills v with 1 when the key is absent; every other field is required.
 */
@Serializable
data class PairingQrDto(
    val v: Int = 1,
    @SerialName("pairing_id")
    val pairingId: String,
    @SerialName("claim_token")
    val claimToken: String,
    @SerialName("confirm_secret")
    val confirmSecret: String,
    @SerialName("desktop_public_key")
    val desktopPublicKey: String,
    @SerialName("expires_at")
    val expiresAt: String,
)
