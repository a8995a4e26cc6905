/*
 * Serializable pair of target and snapshot strings, encoded under their property names.
 */
package com.galvatia.product.android.sync

import kotlinx.serialization.Serializable

@Serializable
data class BootstrapSyncPayload(
    val target: String,
    val snapshot: String,
)
