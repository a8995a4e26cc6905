package com.galvatia.product.android.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wire DTO for registration status response.
 *
 * Note: Uses snake_case field naming.
 */
@Serializable
data class RegistrationStatusDto(
    @SerialName("registration_enabled")
    val registrationEnabled: Boolean
)
