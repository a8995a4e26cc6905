/*
 * Serializable payload whose protocol_version defaults to the d7.v1 string and whose trigger stays
 * null when the field is absent.
 */
package com.galvatia.product.android.chat.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CompanionClaimResponse(
    @SerialName("protocol_version")
    val protocolVersion: String = "d7.v1",
    val trigger: CompanionTriggerDto? = null,
)
