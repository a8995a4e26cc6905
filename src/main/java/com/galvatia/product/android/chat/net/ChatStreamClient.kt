/*
 * Reads one run's server-sent event stream over OkHttp and hands each data block to SseParser.
 * Resuming passes the last applied sequence as Last-Event-ID. A non-2xx reply becomes an
 * ApiException (so 401 and the RUN_BUFFER_* codes reach the caller), a transport error a
 * NetworkFailure; a normal end of the body completes the flow, and cancelling the flow cancels
 * the call.
 */
package com.galvatia.product.android.chat.net

import com.galvatia.product.android.chat.protocol.SseEvent
import com.galvatia.product.android.chat.protocol.SseParser
import com.galvatia.product.android.network.ApiClient
import com.galvatia.product.android.network.ApiErrorParser
import com.galvatia.product.android.network.ApiException
import com.galvatia.product.android.network.ApiJson
import com.galvatia.product.android.network.NetworkFailure
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.job
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

class ChatStreamClient(
    private val streaming: OkHttpClient,
    private val base: HttpUrl,
    @Suppress("UNUSED_PARAMETER") apiClient: ApiClient,
) {
    private val errorParser = ApiErrorParser(ApiJson)

    /**
     * streamUrl is the server's absolute path (/v1/runs/ID/stream); it is resolved under base like
     * the Retrofit paths, so a base ending in /api/ keeps its prefix. lastEventId null starts from
     * the first event.
     */
    fun events(streamUrl: String, authorization: String, lastEventId: Int?): Flow<SseEvent> = flow {
        val url = base.resolve(streamUrl.removePrefix("/")) ?: throw IllegalArgumentException("bad stream url")
        val request = Request.Builder()
            .url(url)
            .header("Authorization", authorization)
            .header("Accept", "text/event-stream")
            .apply { if (lastEventId != null) header("Last-Event-ID", lastEventId.toString()) }
            .build()
        val call = streaming.newCall(request)
        // The read below blocks, so the call is cancelled as soon as the collector starts cancelling.
        @OptIn(InternalCoroutinesApi::class)
        val cancelHandle = currentCoroutineContext().job.invokeOnCompletion(onCancelling = true, invokeImmediately = true) { call.cancel() }
        try {
            val response = try {
                call.execute()
            } catch (error: IOException) {
                throw NetworkFailure(error)
            }
            response.use {
                if (!response.isSuccessful) {
                    val body = runCatching { response.body?.string() }.getOrNull()
                    throw ApiException(errorParser.parse(response.code, response.headers, body))
                }
                val source = response.body?.source() ?: throw NetworkFailure("empty stream body")
                val parser = SseParser()
                val data = StringBuilder()
                var hasData = false
                while (true) {
                    val line = try {
                        source.readUtf8Line()
                    } catch (error: IOException) {
                        throw NetworkFailure(error)
                    } ?: break
                    when {
                        // A blank line ends one event; its data lines are joined with newlines.
                        line.isEmpty() -> {
                            if (hasData) emit(parser.parse(data.toString()))
                            data.setLength(0)
                            hasData = false
                        }
                        line.startsWith("data:") -> {
                            if (hasData) data.append('\n')
                            data.append(line.removePrefix("data:").removePrefix(" "))
                            hasData = true
                        }
                        // Comments, id:, event: and retry: lines carry nothing the parser needs.
                        else -> Unit
                    }
                }
                if (hasData) emit(parser.parse(data.toString()))
            }
        } finally {
            cancelHandle.dispose()
        }
    }.flowOn(Dispatchers.IO)
}
