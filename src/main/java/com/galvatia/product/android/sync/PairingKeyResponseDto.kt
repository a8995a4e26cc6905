/*
 * Decodes the pairing key reply; SerialName maps each snake_case JSON field to a camelCase
 * property, and every value arrives as a string.
 */
package com.galvatia.product.android.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PairingKeyResponseDto(
    val status: String,
    @SerialName("wrapped_key") val wrappedKey: String,
    @SerialName("wrap_nonce") val wrapNonce: String,
    @SerialName("desktop_public_key") val desktopPublicKey: String,
)
