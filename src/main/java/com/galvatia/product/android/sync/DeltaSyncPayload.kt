/*
 * Pairs a StateDeltaV1 with a branch id in one serializable record, with the id written under the
 * key branch_id.
 */
package com.galvatia.product.android.sync

import com.galvatia.product.android.chat.protocol.StateDeltaV1
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeltaSyncPayload(
    @SerialName("branch_id")
    val branchId: String,
    val delta: StateDeltaV1,
)
