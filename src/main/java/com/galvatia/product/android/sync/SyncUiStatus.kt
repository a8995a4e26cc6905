package com.galvatia.product.android.sync

/** Snapshot of sync state shown in the UI. */
data class SyncUiStatus(
    val paired: Boolean,
    val pending: Int,
    val lastPulledSeq: Long,
    val needsBootstrap: Boolean,
    val awaitingBootstrap: Boolean,
    val lastSyncAt: String?,
)
