/*
 * Requests sync changes from the given cursor, always passing a fixed page limit of 100 per
 * request.
 */
package com.galvatia.product.android.sync

import retrofit2.Response

private class SyncPullCall(
    private val repository: SyncRepository,
    private val authorization: String,
    private val cursor: Long,
) {
    suspend operator fun invoke(): Response<SyncPullResponseDto> = repository.apiClient.api.syncPull(
        authorization = authorization,
        cursor = cursor,
        limit = 100,
    )
}
