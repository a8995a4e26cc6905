package com.galvatia.product.android.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Payload identifying the branch to delete.
 */
@Serializable
data class BranchDeletePayload(
    @SerialName("branch_id")
    val branchId: String,
)
