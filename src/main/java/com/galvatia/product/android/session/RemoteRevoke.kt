/*
 * Wraps the server logout call and returns the raw Retrofit response without checking it, so
 * callers judge success themselves.
 */
package com.galvatia.product.android.session

import com.galvatia.product.android.network.ControlPlaneApi
import com.galvatia.product.android.network.RevocationResponseDto

import retrofit2.Response

/** Asks the server to log out the session authorized by [freshAccessToken]. */
suspend fun revokeRemoteSession(
    api: ControlPlaneApi,
    freshAccessToken: String,
): Response<RevocationResponseDto> {
    // The token is prefixed with the Bearer scheme.
    return api.logout("Bearer $freshAccessToken")
}
