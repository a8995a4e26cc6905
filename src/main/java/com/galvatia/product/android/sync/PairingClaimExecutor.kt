/*
 * Runs a pairing claim through the API client's execute helper, building a new PairingClaimCall on
 * each invocation so the authorization can differ per call.
 */
package com.galvatia.product.android.sync

private class PairingClaimExecutor(
    private val repository: SyncRepository,
    private val qr: PairingQrDto,
    private val phoneKey: String,
    private val proof: String,
) {
    suspend operator fun invoke(authorization: String): PairingClaimResponseDto = repository.apiClient.execute {
        PairingClaimCall(repository, authorization, qr, phoneKey, proof).invoke()
    }
}
