/*
 * Serializable knowledge module entry; module_id and source_file map to camelCase properties, and
 * all four fields are required.
 */
package com.galvatia.product.android.chat.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class KnowledgeSource(
    @SerialName("module_id") val moduleId: String,
    val title: String,
    @SerialName("source_file") val sourceFile: String,
    val content: String,
)
