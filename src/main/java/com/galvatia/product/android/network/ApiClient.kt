/*
 * Shared Json settings: unknown keys are skipped, and null properties are omitted when encoding.
 */
package com.galvatia.product.android.network

import kotlinx.serialization.json.Json

val ApiJson: Json = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    encodeDefaults = true
}
