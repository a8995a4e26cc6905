/*
 * Outcome of one sync run; counts default to zero, errorCode to null.
 */
package com.galvatia.product.android.sync

data class SyncRunResult(
    val status: SyncRunStatus,
    val pushed: Int = 0,
    val applied: Int = 0,
    val latestSeq: Long = 0,
    val errorCode: String? = null,
)
