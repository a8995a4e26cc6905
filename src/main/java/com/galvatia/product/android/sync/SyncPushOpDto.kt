/*
 * JSON shape of one pushed operation: its id under the client_op_id key, plus its ciphertext as a
 * string.
 */
package com.galvatia.product.android.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SyncPushOpDto(
    @SerialName("client_op_id") val clientOpId: String,
    val ciphertext: String,
)
