/*
 * Acknowledges sync progress by sending the client's cursor sequence number to the sync-ack
 * endpoint, returning the raw Retrofit response.
 */
package com.galvatia.product.android.sync

import retrofit2.Response

private class SyncAckCall(
    private val repository: SyncRepository,
    private val authorization: String,
    private val cursor: Long,
) {
    suspend operator fun invoke(): Response<SyncAckResponseDto> = repository.apiClient.api.syncAck(
        authorization = authorization,
        body = SyncAckRequestDto(clientCursorSeq = cursor),
    )
}
