/*
 * Models the payload sent when a run completes.
 */
package com.galvatia.product.android.chat.protocol

import kotlinx.serialization.Serializable

/**
 * Absent warnings decode as null rather than an empty list.
 */
@Serializable
data class RunCompletedPayload(
    val status: String,
    val warnings: List<String>? = null
)
