/*
 * Serializes a deletion result holding a single status string.
 */
package com.galvatia.product.android.chat.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AccountDeletionResponseV1(
    val status: String,
)
