/*
 * Today's usage as the server reports it: the daily limit, what is used and left, and the seconds
 * until the counter resets.
 */
package com.galvatia.product.android.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UsageTodayDto(
    @SerialName("protocol_version") val protocolVersion: String,
    val limit: Long,
    val used: Long,
    val remaining: Long,
    @SerialName("reset_in_seconds") val resetInSeconds: Long,
)
