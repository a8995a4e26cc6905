/*
 * Request body of a web search: the query text.
 */
package com.galvatia.product.android.chat.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SearchRequestV1(
    @SerialName("protocol_version") val protocolVersion: String = "d7.v1",
    val query: String,
)
