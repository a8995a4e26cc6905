/*
 * Passes a new PairingKeyCall to the API client's execute helper and returns the resulting
 * pairing-key body.
 */
package com.galvatia.product.android.sync

private class PairingKeyFetcher(
    private val repository: SyncRepository,
    private val qr: PairingQrDto,
) {
    suspend operator fun invoke(
        authorization: String,
    ): PairingKeyResponseDto = repository.apiClient.execute { PairingKeyCall(repository, authorization, qr).invoke() }
}
