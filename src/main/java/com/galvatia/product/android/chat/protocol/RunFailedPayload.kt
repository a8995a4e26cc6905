/*
 * Serializable run-failure payload: a required code, plus a status defaulting to "failed".
 */
package com.galvatia.product.android.chat.protocol

import kotlinx.serialization.Serializable

@Serializable
data class RunFailedPayload(
    val status: String = "failed",
    val code: String
)
