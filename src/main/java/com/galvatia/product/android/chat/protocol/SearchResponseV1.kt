/*
 * Serializable search reply; absent keys decode to the defaults below.
 */
package com.galvatia.product.android.chat.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing status makes a decoded reply read as error.
 */
@Serializable
data class SearchResponseV1(
    @SerialName("protocol_version")
    val protocolVersion: String = "d7.v1",
    val block: String = "",
    val status: String = "error",
    val meta: String = "",
    val provider: String = "tavily",
)
