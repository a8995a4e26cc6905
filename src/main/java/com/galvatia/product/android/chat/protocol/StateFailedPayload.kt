/*
 * Serializable failure body for state work, holding only a code string.
 */
package com.galvatia.product.android.chat.protocol

import kotlinx.serialization.Serializable

@Serializable
data class StateFailedPayload(
    val code: String,
)
