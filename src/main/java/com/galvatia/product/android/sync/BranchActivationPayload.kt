/*
 * Serializable payload whose branchId is encoded under the snake_case key branch_id.
 */
package com.galvatia.product.android.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BranchActivationPayload(
    @SerialName("branch_id") val branchId: String,
)
