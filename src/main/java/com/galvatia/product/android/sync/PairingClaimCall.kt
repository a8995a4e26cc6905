/*
 * Builds and sends one pairing-claim request, combining the scanned QR's pairing id and claim
 * token with the phone's public key and proof, and returns the raw Retrofit response.
 */
package com.galvatia.product.android.sync

import retrofit2.Response

internal class PairingClaimCall(
    private val repository: SyncRepository,
    private val authorization: String,
    private val qr: PairingQrDto,
    private val phoneKey: String,
    private val proof: String,
) {
    suspend operator fun invoke(): Response<PairingClaimResponseDto> = repository.apiClient.api.claimPairing(
        authorization = authorization,
        pairingId = qr.pairingId,
        body = PairingClaimRequestDto(
            claimToken = qr.claimToken,
            phonePublicKey = phoneKey,
            pairingProof = proof,
        ),
    )
}
