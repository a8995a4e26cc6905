/*
 * Serializable pairing-claim body holding the claim token, phone public key and phone proof under
 * snake_case keys.
 */
package com.galvatia.product.android.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PairingClaimRequestDto(
    @SerialName("claim_token") val claimToken: String,
    @SerialName("phone_public_key") val phonePublicKey: String,
    @SerialName("phone_proof") val phoneProof: String,
)
