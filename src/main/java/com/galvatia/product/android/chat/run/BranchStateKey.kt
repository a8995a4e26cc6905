/*
 * Equality over all three ids makes this a per-branch queue key.
 */
package com.galvatia.product.android.chat.run

data class BranchStateKey(val userId: String, val characterId: String, val branchId: String)
