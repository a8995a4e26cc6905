/*
 * Serializable request body pairing an email with an installation id, which goes under the JSON
 * key installation_id.
 */
package com.galvatia.product.android.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EmailRequest(
    val email: String,
    @SerialName("installation_id") val installationId: String,
)
