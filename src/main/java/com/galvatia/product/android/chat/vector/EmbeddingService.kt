/*
 * Turns texts into float vectors by sending them in batches of 32 through withAccessToken and
 * joining the results in input order. Any exception but cancellation yields an empty list rather
 * than partial results.
 */
package com.galvatia.product.android.chat.vector

import com.galvatia.product.android.chat.protocol.EmbeddingsRequestV1
import com.galvatia.product.android.network.ApiClient
import com.galvatia.product.android.session.SessionManager
import java.util.concurrent.CancellationException

class EmbeddingService(
    private val apiClient: ApiClient,
    private val sessionManager: SessionManager,
) {
    suspend fun embed(texts: List<String>): List<FloatArray> {
        return try {
            if (texts.isEmpty()) return emptyList()
            // For example, 70 texts become batches of 32, 32 and 6.
            texts.chunked(BATCH_SIZE).flatMap { batch ->
                val response = sessionManager.withAccessToken { authorization ->
                    apiClient.execute {
                        apiClient.slowApi.createEmbeddings(
                            authorization = authorization,
                            request = EmbeddingsRequestV1(inputs = batch.map { it.take(32768) }),
                        )
                    }
                }
                // A batch whose vector count does not match its input count fails the whole call.
                response.embeddings.map { vector -> vector.map { it.toFloat() }.toFloatArray() }
                    .takeIf { it.size == batch.size }
                    ?: return emptyList()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emptyList()
        }
    }

    private companion object {
        const val BATCH_SIZE = 32
    }
}
