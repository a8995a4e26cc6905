/*
 * Serializable request asking which of the listed module ids should be selected for the given
 * selection context.
 */
package com.galvatia.product.android.chat.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Unless the Json instance enables encodeDefaults, an unchanged protocolVersion is left out of the
 * encoded JSON.
 */
@Serializable
data class ProductModuleSelectionRequestV1(
    @SerialName("protocol_version") val protocolVersion: String = "d7.v1",
    @SerialName("selection_context") val selectionContext: String,
    @SerialName("available_module_ids") val availableModuleIds: List<String>,
)
