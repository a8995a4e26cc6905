/*
 * Serializable payload for one operation on a record, carrying expected SHA-256 strings and a JSON
 * metadata patch.
 */
package com.galvatia.product.android.chat.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * No field has a default, so decoding fails if any of the five JSON keys is missing.
 */
@Serializable
data class RecordOperation(
    val op: String,
    @SerialName("record_id") val recordId: String,
    @SerialName("expected_content_sha256") val expectedContentSha256: String,
    @SerialName("expected_metadata_sha256") val expectedMetadataSha256: String,
    @SerialName("metadata_patch") val metadataPatch: JsonObject,
)
