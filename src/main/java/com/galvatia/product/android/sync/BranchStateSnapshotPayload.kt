package com.galvatia.product.android.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * Snapshot of a branch's state. The wire key for the D7 revision
 * is `d7_revision`, not `revision`.
 */
@Serializable
data class BranchStateSnapshotPayload(
    @SerialName("branch_id")
    val branchId: String,

    @SerialName("user_profile")
    val userProfile: JsonObject,

    val relationship: JsonObject,

    @SerialName("custom_notes")
    val customNotes: JsonArray,

    val emotion: JsonObject,

    @SerialName("d7_revision")
    val revision: Long,

    /**
     * Ids of the state deltas already committed into this snapshot.
     */
    @SerialName("committed_delta_ids")
    val committedDeltaIds: List<String>,

    /**
     * Timestamp of the snapshot.
     */
    @SerialName("updated_at")
    val updatedAt: String,
)
