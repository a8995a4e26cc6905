/*
 * Shared strict JSON settings for protocol serialization.
 */
package com.galvatia.product.android.chat.protocol

import kotlinx.serialization.json.Json

val ProtocolJson: Json = Json {
    // Unknown keys make decoding throw instead of being skipped.
    ignoreUnknownKeys = false
    explicitNulls = false
    encodeDefaults = true
    isLenient = false
}
