/*
 * Models the release-check response; when available is false the other fields may be missing and
 * decode to null, and the snake_case keys map through SerialName.
 */
package com.galvatia.product.android.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AndroidReleaseDto(
    val available: Boolean,
    val version: String? = null,
    @SerialName("version_code") val versionCode: Int? = null,
    val url: String? = null,
    val sha256: String? = null,
    val notes: String? = null,
    @SerialName("size_bytes") val sizeBytes: Long? = null,
)
