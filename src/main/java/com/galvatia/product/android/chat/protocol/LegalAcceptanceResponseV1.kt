/*
 * Serializable response reporting a status, version and acceptance time, all as strings.
 */
package com.galvatia.product.android.chat.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding needs all three keys, since none has a default; the serialized key accepted_at fills
 * acceptedAt.
 */
@Serializable
data class LegalAcceptanceResponseV1(
    val status: String,
    val version: String,
    @SerialName("accepted_at")
    val acceptedAt: String
)
