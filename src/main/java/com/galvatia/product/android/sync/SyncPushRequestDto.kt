/*
 * Request body for a push, which wraps a list of SyncPushOpDto values under the ops key.
 */
package com.galvatia.product.android.sync

import kotlinx.serialization.Serializable

@Serializable
data class SyncPushRequestDto(
    val ops: List<SyncPushOpDto>,
)
