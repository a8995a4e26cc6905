/*
 * Applies a state delta inside one database transaction and queues it for sync only when the
 * applier reports it as applied. When a run id is given, it also marks that run's state_status as
 * applied.
 */
package com.galvatia.product.android.chat.run

import com.galvatia.product.android.chat.protocol.StateDeltaV1
import com.galvatia.product.android.chat.state.StateDeltaApplier
import com.galvatia.product.android.chat.storage.ChatDatabase
import com.galvatia.product.android.sync.SyncStore

fun commitStateAndSync(
    database: ChatDatabase,
    characterId: String,
    branchId: String,
    delta: StateDeltaV1,
    runId: String? = null,
): StateDeltaApplier.Result = database.transaction {
    val result = StateDeltaApplier.apply(database, characterId, branchId, delta)
    if (result.applied) {
        SyncStore.enqueueDelta(database, characterId, branchId, delta)
    }
    // A delta reported as a duplicate still marks the run as applied, although nothing new is
    // queued.
    if (runId != null && (result.applied || result.reason == "duplicate")) {
        val run = checkNotNull(RunStore.get(database, runId)) { "missing run for state commit" }
        check(
            run.characterId == characterId &&
                run.branchId == branchId &&
                run.status in setOf("streaming", "state_pending"),
        )
        // "cloud_completed" becomes "applied_cloud_completed", which finalizePendingAfterRestart
        // turns into "completed", and a duplicate keeps it; any other value becomes "applied".
        database.exec(
            "UPDATE run_records SET state_status=? WHERE run_id=?",
            arrayOf(
                if (run.stateStatus in setOf("cloud_completed", "applied_cloud_completed")) "applied_cloud_completed" else "applied",
                runId,
            ),
        )
    }
    result
}
