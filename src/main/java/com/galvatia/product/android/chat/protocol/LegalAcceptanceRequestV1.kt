/*
 * Serializable request payload pairing a version string with a platform string, keyed by property
 * names.
 */
package com.galvatia.product.android.chat.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LegalAcceptanceRequestV1(
    val version: String,
    val platform: String
)
