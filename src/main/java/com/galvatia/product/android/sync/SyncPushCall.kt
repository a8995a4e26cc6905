/*
 * Sends a prebuilt push request through slowApi, not the api client the other sync calls use, and
 * returns the raw response.
 */
package com.galvatia.product.android.sync

import retrofit2.Response

private class SyncPushCall(
    private val repository: SyncRepository,
    private val authorization: String,
    private val request: SyncPushRequestDto,
) {
    suspend operator fun invoke(): Response<SyncPushResponseDto> = repository.apiClient.slowApi.syncPush(
        authorization = authorization,
        body = request,
    )
}
