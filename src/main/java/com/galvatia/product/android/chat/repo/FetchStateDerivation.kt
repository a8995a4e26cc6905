/*
 * Sends a state-derivation request through the slow API client and returns the raw Retrofit
 * response.
 */
package com.galvatia.product.android.chat.repo

import com.galvatia.product.android.chat.protocol.StateDerivationRequestV1
import com.galvatia.product.android.chat.protocol.StateDerivationResponseV1
import retrofit2.Response

suspend fun ChatRepository.fetchStateDerivation(
    authorization: String,
    request: StateDerivationRequestV1,
): Response<StateDerivationResponseV1> = apiClient.slowApi.stateDerivations(authorization, request)
