/*
 * Serializable response reporting which modules were selected, why, and optional usage data.
 */
package com.galvatia.product.android.chat.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, only protocol_version must be present; a missing selected_modules,
 * selection_reason or usage falls back to an empty list, an empty string or null.
 */
@Serializable
data class ProductModuleSelectionResponseV1(
    @SerialName("protocol_version") val protocolVersion: String,
    @SerialName("selected_modules") val selectedModules: List<String> = emptyList(),
    @SerialName("selection_reason") val selectionReason: String = "",
    val usage: UsageV1? = null,
)
