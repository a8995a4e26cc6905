/*
 * Holds a serializable legal-documents record: protocol version, document version, effective time,
 * and privacy and terms text, all as strings.
 */
package com.galvatia.product.android.chat.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Privacy and terms come from the "privacy_zh_cn" and "terms_zh_cn" keys, and every field is
 * required when decoding.
 */
@Serializable
data class LegalDocumentsV1(
    @SerialName("protocol_version") val protocolVersion: String,
    val version: String,
    @SerialName("effective_at") val effectiveAt: String,
    @SerialName("privacy_zh_cn") val privacy: String,
    @SerialName("terms_zh_cn") val terms: String,
)
