/*
 * Login body serialized to JSON, with all four fields required and none defaulted.
 */
package com.galvatia.product.android.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val email: String,
    val password: String,
    @SerialName("installation_id")
    val installationId: String,
    @SerialName("device_name")
    val deviceName: String,
)
