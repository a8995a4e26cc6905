/*
 * Serializable error body; title, hint and persisted_partial default to null, so JSON may omit
 * them.
 */
package com.galvatia.product.android.chat.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ErrorPayload(
    val code: String,
    val title: String? = null,
    val hint: String? = null,
    @SerialName("persisted_partial") val persistedPartial: Boolean? = null,
)
