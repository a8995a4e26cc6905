/*
 * Turns a failed Retrofit response, or a raw status, headers and body, into an ApiError. If the
 * body is blank, unreadable or can't be decoded, ErrorDto stays null, so the code and retryable
 * flag come from the status. Otherwise values from the body take priority over header values.
 */
package com.galvatia.product.android.network

import kotlinx.serialization.json.Json
import okhttp3.Headers
import retrofit2.Response

class ApiErrorParser(private val json: Json) {
    /**
     * A code must start with an uppercase letter and hold at most 64 uppercase letters, digits or
     * underscores; any other code is replaced by fallbackCode.
     */
    private val codePattern = Regex("^[A-Z][A-Z0-9_]{0,63}$")

    fun parse(response: Response<*>): ApiError {
        val headers = response.headers()
        val body = runCatching { response.errorBody()?.string() }.getOrNull()
        return parse(response.code(), headers, body)
    }

    fun parse(status: Int, headers: Headers, body: String?): ApiError {
        // Only whole seconds are parsed, so an HTTP-date Retry-After gives null.
        val retryAfter = headers["Retry-After"]?.toIntOrNull()
        val payload = body?.takeIf(String::isNotBlank)
        val dto = payload?.let { runCatching { json.decodeFromString(ErrorDto.serializer(), it) }.getOrNull() }
        val code = dto?.code?.takeIf { codePattern.matches(it) } ?: fallbackCode(status)
        val retryable = dto?.retryable ?: (status == 429 || status >= 500)
        return ApiError(
            code = code,
            httpStatus = status,
            retryable = retryable,
            retryAfterSeconds = retryAfter,
            requestId = dto?.requestId ?: headers["X-Request-ID"],
            fields = dto?.details?.fields ?: emptyList(),
        )
    }

    private fun fallbackCode(status: Int): String = when {
        status == 401 -> "UNAUTHENTICATED"
        status == 429 -> "RATE_LIMITED"
        status >= 500 -> "CONTROL_PLANE_UNAVAILABLE"
        else -> "HTTP_$status"
    }
}
