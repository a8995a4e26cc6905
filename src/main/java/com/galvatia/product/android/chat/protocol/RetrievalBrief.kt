/*
 * Serializable set of optional retrieval hints: missing fields decode to null or empty lists, and
 * the answer_shape and must_distinguish keys map onto camelCase properties.
 */
package com.galvatia.product.android.chat.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RetrievalBrief(
    val intent: String? = null,
    @SerialName("answer_shape") val answerShape: String? = null,
    val subjects: List<String> = emptyList(),
    val links: List<String> = emptyList(),
    @SerialName("must_distinguish") val mustDistinguish: List<String> = emptyList(),
)
