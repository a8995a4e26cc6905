/*
 * Failed API call: error code, HTTP status, retry hints, request id and field list.
 */
package com.galvatia.product.android.network

data class ApiError(
    val code: String,
    val httpStatus: Int,
    val retryable: Boolean = false,
    val retryAfterSeconds: Int? = null,
    val requestId: String? = null,
    val fields: List<String> = emptyList(),
)
