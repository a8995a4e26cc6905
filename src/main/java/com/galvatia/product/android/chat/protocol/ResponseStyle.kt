/*
 * Serializable pair of style strings; each falls back to "auto" when missing from decoded input.
 */
package com.galvatia.product.android.chat.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ResponseStyle(
    val length: String = "auto",
    val action: String = "auto",
)
