/*
 * Shared Json settings: unknown keys are skipped, and null properties are omitted when encoding.
 * ApiClient builds the Retrofit clients of the control-plane API on them.
 */
package com.galvatia.product.android.network

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

val ApiJson: Json = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    encodeDefaults = true
}

/**
 * The one HTTP stack of the app: api for ordinary calls, slowApi for calls that wait on a model
 * (speech, vision, search, embeddings, state, sync push), streaming for the run event stream (no
 * read timeout), and downloads for update packages, which follows no redirect by itself so that
 * each hop is checked by its caller. execute turns every outcome into the body or one of
 * ApiException, NetworkFailure and ProtocolFailure.
 */
class ApiClient(baseUrl: String) {
    val base: HttpUrl = baseUrl.toHttpUrl()

    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()
    private val slowHttp: OkHttpClient = http.newBuilder()
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()
    val streaming: OkHttpClient = http.newBuilder().readTimeout(0, TimeUnit.SECONDS).build()
    val downloads: OkHttpClient = http.newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    val api: ControlPlaneApi = retrofit(http)
    val slowApi: ControlPlaneApi = retrofit(slowHttp)

    private val errorParser = ApiErrorParser(ApiJson)

    private fun retrofit(client: OkHttpClient): ControlPlaneApi = Retrofit.Builder()
        .baseUrl(base)
        .client(client)
        .addConverterFactory(ApiJson.asConverterFactory("application/json".toMediaType()))
        .build()
        .create(ControlPlaneApi::class.java)

    suspend fun <T> execute(call: suspend () -> Response<T>): T {
        val response = try {
            call()
        } catch (error: CancellationException) {
            throw error
        } catch (error: IOException) {
            throw NetworkFailure(error)
        } catch (error: IllegalArgumentException) {
            // kotlinx.serialization's decoding errors are IllegalArgumentExceptions.
            throw ProtocolFailure("malformed response: ${error.message}")
        }
        if (!response.isSuccessful) throw ApiException(errorParser.parse(response))
        return response.body() ?: throw ProtocolFailure("response body is empty")
    }
}
