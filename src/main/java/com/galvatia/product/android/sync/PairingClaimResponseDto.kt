/*
 * Decodes the pairing claim reply, reading the JSON field pairing_id into pairingId.
 */
package com.galvatia.product.android.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PairingClaimResponseDto(
    val status: String,
    @SerialName("pairing_id") val pairingId: String,
)
