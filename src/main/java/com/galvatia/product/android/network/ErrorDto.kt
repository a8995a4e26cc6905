/*
 * Serializable error body whose fields are all optional, so partial payloads still decode.
 */
package com.galvatia.product.android.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys absent from the JSON decode as null through these defaults.
 */
@Serializable
internal data class ErrorDto(
    val code: String? = null,
    @SerialName("request_id")
    val requestId: String? = null,
    val retryable: Boolean? = null,
    val details: ErrorDetailsDto? = null,
)
