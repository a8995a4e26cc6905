/*
 * Carries one branch for sync JSON, mapping properties to snake_case keys.
 */
package com.galvatia.product.android.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding tolerates missing parent and fork references, which default to null; every other field
 * is required.
 */
@Serializable
data class BranchSyncPayload(
    @SerialName("branch_id")
    val branchId: String,
    @SerialName("branch_num")
    val branchNum: Int,
    val title: String,
    @SerialName("parent_branch_id")
    val parentBranchId: String? = null,
    @SerialName("forked_from_message_id")
    val forkedFromMessageId: String? = null,
    @SerialName("created_at")
    val createdAt: String,
)
