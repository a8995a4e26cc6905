/*
 * Serializable wire DTO carrying a single revocation status string.
 */
package com.galvatia.product.android.network

import kotlinx.serialization.Serializable

/**
 * Without SerialName, the JSON key is literally status.
 */
@Serializable data class RevocationResponseDto(val status: String)
