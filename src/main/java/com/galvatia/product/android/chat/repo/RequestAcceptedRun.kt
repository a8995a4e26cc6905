/*
 * Sends the final inference snapshot with the caller's authorization through the repository's API
 * client and returns the raw Retrofit response unchanged.
 */
package com.galvatia.product.android.chat.repo

import com.galvatia.product.android.chat.protocol.InferenceSnapshotV1
import com.galvatia.product.android.chat.protocol.RunAcceptedV1

import retrofit2.Response

internal suspend fun ChatRepository.requestAcceptedRun(
    authorization: String,
    finalSnapshot: InferenceSnapshotV1,
): Response<RunAcceptedV1> = apiClient.api.assistantRuns(authorization, finalSnapshot)
