/*
 * Fetches the pairing key for the QR's pairing id as a raw Retrofit response; PairingKeyFetcher
 * passes it through execute.
 */
package com.galvatia.product.android.sync

import retrofit2.Response

internal class PairingKeyCall(
    private val repository: SyncRepository,
    private val authorization: String,
    private val qr: PairingQrDto,
) {
    suspend operator fun invoke(): Response<PairingKeyResponseDto> = repository.apiClient.api.fetchPairingKey(
        authorization = authorization,
        pairingId = qr.pairingId,
    )
}
