/*
 * Holds one remote sync operation for kotlinx.serialization, mapping JSON keys device_id and
 * created_at to camelCase properties.
 */
package com.galvatia.product.android.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SyncRemoteOpDto(
    val seq: Long,
    @SerialName("device_id") val deviceId: String,
    @SerialName("created_at") val createdAt: String,
    val ciphertext: String,
)
