/*
 * Keeps chat generation runs in run_records and mirrors each message's latest attempt status in
 * retry_attempts. A run is created as "starting", accept moves it to "streaming", checkpoints
 * append sequenced text, recordAssistant binds one assistant message, markStatePending moves it to
 * "state_pending", and finish ends it in a terminal status. Mutators read the row inside a
 * transaction and return false, rather than throw, when the run is missing or in the wrong status.
 * state_status records whether the state delta was applied and whether the cloud reported
 * completion, and finalizePendingAfterRestart turns that into a final outcome.
 */
package com.galvatia.product.android.chat.run

import com.galvatia.product.android.chat.storage.ChatDatabase

object RunStore {
    /**
     * Once a run holds one of these, every mutator refuses it; "state_pending" is not among them,
     * so such runs can still be checkpointed and finished.
     */
    private val terminal = setOf("completed", "partial_success", "failed", "cancelled", "interrupted")
    /**
     * The run id segment must be 1 to 128 letters, digits, dots, underscores, colons or hyphens.
     */
    private val streamPath = Regex("^/v1/runs/[A-Za-z0-9._:-]{1,128}/stream$")

    fun create(db: ChatDatabase, run: StoredRun, timestamp: String) {
        // A new run must be completely fresh: no events, no text, no stream URL, no assistant
        // message.
        require(run.attemptId > 0 && run.lastEventSeq == 0 && run.status == "starting")
        require(run.streamUrl == null && run.partialText.isEmpty() && run.assistantMessageId == null)
        db.transaction {
            val active = db.query(
                "SELECT 1 FROM run_records WHERE character_id=? AND branch_id=? AND status IN ('starting','streaming') LIMIT 1",
                arrayOf(run.characterId, run.branchId),
            ).use { it.moveToFirst() }
            // Only one "starting" or "streaming" run may exist per character and branch;
            // "state_pending" runs do not block a new one.
            check(!active) { "branch run already active" }
            // The latest attempt comes from retry_attempts, else from the newest run record for the message.
            val reserved = db.query(
                "SELECT attempt_id,status FROM retry_attempts WHERE character_id=? AND branch_id=? AND message_id=?",
                arrayOf(run.characterId, run.branchId, run.clientMessageId),
            ).use { if (it.moveToFirst()) it.getInt(0) to it.getString(1) else null }
                ?: db.query(
                    "SELECT attempt_id,status FROM run_records WHERE character_id=? AND branch_id=? AND client_message_id=? ORDER BY rowid DESC LIMIT 1",
                    arrayOf(run.characterId, run.branchId, run.clientMessageId),
                ).use { if (it.moveToFirst()) it.getInt(0) to it.getString(1) else null }
            // The first attempt for a message must be 1, and a retry must be exactly one more than
            // the last attempt, which must have failed, been cancelled or been interrupted. For
            // example, a last attempt of (2, "failed") requires attemptId 3, while (2,
            // "completed") or (2, "state_pending") makes require throw.
            if (reserved == null) require(run.attemptId == 1) else require(run.attemptId == reserved.first + 1 && reserved.second in setOf("failed", "cancelled", "interrupted"))
            db.exec(
                "INSERT INTO run_records(run_id,character_id,branch_id,client_message_id,attempt_id,status,state_status,updated_at,created_at) VALUES (?,?,?,?,?,?,?,?,?)",
                arrayOf(run.runId, run.characterId, run.branchId, run.clientMessageId, run.attemptId.toString(), run.status, null, timestamp, timestamp),
            )
            // The upsert keeps one row per message, always holding the newest attempt and its
            // status.
            db.exec(
                "INSERT INTO retry_attempts(character_id,branch_id,message_id,attempt_id,status,updated_at) VALUES (?,?,?,?,?,?) ON CONFLICT(character_id,branch_id,message_id) DO UPDATE SET attempt_id=excluded.attempt_id,status=excluded.status,updated_at=excluded.updated_at",
                arrayOf(run.characterId, run.branchId, run.clientMessageId, run.attemptId.toString(), run.status, timestamp),
            )
        }
    }

    fun get(db: ChatDatabase, runId: String): StoredRun? = db.query(
        "SELECT run_id,character_id,branch_id,client_message_id,attempt_id,status,stream_url,last_event_seq,partial_text,assistant_message_id,failure_code,state_status FROM run_records WHERE run_id=?",
        arrayOf(runId),
    ).use { if (!it.moveToFirst()) null else StoredRun(it.getString(0), it.getString(1), it.getString(2), it.getString(3), it.getInt(4), it.getString(5), it.getString(6), it.getInt(7), it.getString(8), it.getString(9), it.getString(10), it.getString(11)) }

    fun latestId(db: ChatDatabase, characterId: String, branchId: String): String? = db.query(
        "SELECT run_id FROM run_records WHERE character_id=? AND branch_id=? ORDER BY CASE WHEN status IN ('starting','streaming') THEN 0 ELSE 1 END, rowid DESC LIMIT 1",
        arrayOf(characterId, branchId),
    ).use { if (it.moveToFirst()) it.getString(0) else null }

    fun checkpoint(db: ChatDatabase, runId: String, seq: Int, text: String, timestamp: String): Boolean =
        db.transaction {
            val run = get(db, runId) ?: return@transaction false
            // Only the exact next sequence number is accepted: with lastEventSeq 4, only seq 5 is
            // stored.
            if (run.status in terminal || seq <= run.lastEventSeq || seq != run.lastEventSeq + 1) return@transaction false
            db.exec(
                "UPDATE run_records SET last_event_seq=?,partial_text=?,updated_at=? WHERE run_id=?",
                arrayOf(seq.toString(), text, timestamp, runId),
            )
            true
        }

    fun checkpointBatch(
        db: ChatDatabase,
        runId: String,
        expectedPrevious: Int,
        seq: Int,
        text: String,
        timestamp: String,
        cloudCompleted: Boolean = false,
    ): Boolean = db.transaction {
        val run = get(db, runId) ?: return@transaction false
        // This is a compare-and-set on expectedPrevious that allows gaps. With lastEventSeq 4,
        // expectedPrevious 4 and seq 9, the batch is stored, but a caller that expected 3 gets
        // false.
        if (run.status in terminal || run.lastEventSeq != expectedPrevious || seq <= expectedPrevious) return@transaction false
        val stateStatus = if (cloudCompleted) {
            // A cloud completion that arrives after the state was applied becomes
            // "applied_cloud_completed", and one that arrives before it becomes "cloud_completed".
            if (run.stateStatus == "applied") "applied_cloud_completed" else "cloud_completed"
        } else {
            run.stateStatus
        }
        db.exec(
            "UPDATE run_records SET last_event_seq=?,partial_text=?,updated_at=?,state_status=? WHERE run_id=?",
            arrayOf(seq.toString(), text, timestamp, stateStatus, runId),
        )
        true
    }

    fun accept(db: ChatDatabase, runId: String, streamUrl: String, timestamp: String): Boolean =
        db.transaction {
            // A malformed URL, or one naming another run, throws here before any lookup; for run
            // "abc" only "/v1/runs/abc/stream" passes.
            require(streamPath.matches(streamUrl) && streamUrl == "/v1/runs/$runId/stream")
            val run = get(db, runId) ?: return@transaction false
            if (run.status != "starting") return@transaction false
            db.exec("UPDATE run_records SET status='streaming',stream_url=?,updated_at=? WHERE run_id=?", arrayOf(streamUrl, timestamp, runId))
            true
        }

    fun recordAssistant(db: ChatDatabase, runId: String, messageId: String, timestamp: String): Boolean =
        db.transaction {
            val run = get(db, runId) ?: return@transaction false
            // Recording the same message id again succeeds, which makes the call repeatable, but a
            // different id is refused.
            if (run.status in terminal || (run.assistantMessageId != null && run.assistantMessageId != messageId)) return@transaction false
            db.exec("UPDATE run_records SET assistant_message_id=?,updated_at=? WHERE run_id=?", arrayOf(messageId, timestamp, runId))
            true
        }

    fun markStatePending(db: ChatDatabase, runId: String, timestamp: String): Boolean =
        db.transaction {
            val run = get(db, runId) ?: return@transaction false
            // Only a streaming run that already has an assistant message may wait for its state
            // delta.
            if (run.status != "streaming" || run.assistantMessageId == null) return@transaction false
            db.exec("UPDATE run_records SET status='state_pending',updated_at=? WHERE run_id=?", arrayOf(timestamp, runId))
            db.exec("UPDATE retry_attempts SET status='state_pending',updated_at=? WHERE character_id=? AND branch_id=? AND message_id=? AND attempt_id=?", arrayOf(timestamp, run.characterId, run.branchId, run.clientMessageId, run.attemptId.toString()))
            true
        }

    /**
     * There is no outer transaction, so each run is finished on its own. Ids in live are skipped
     * because those runs are still being handled.
     */
    fun finalizePendingAfterRestart(db: ChatDatabase, characterId: String, branchId: String, timestamp: String, live: Set<String> = emptySet()) {
        val ids = db.query("SELECT run_id FROM run_records WHERE character_id=? AND branch_id=? AND status='state_pending' ORDER BY rowid", arrayOf(characterId, branchId)).use { cursor ->
            buildList { while (cursor.moveToNext()) add(cursor.getString(0)) }
        }
        ids.forEach { runId ->
            if (runId !in live) {
                val run = get(db, runId) ?: return@forEach
                // Only an applied delta that also has cloud completion counts as "completed". An
                // applied delta without it is a partial success, and a delta that was never
                // applied is reported as STATE_DELTA_FAILED.
                val outcome = when (run.stateStatus) {
                    "applied_cloud_completed" -> "completed" to null
                    "applied" -> "partial_success" to "CLOUD_RUN_INCOMPLETE"
                    else -> "partial_success" to "STATE_DELTA_FAILED"
                }
                finish(db, runId, outcome.first, outcome.second, timestamp)
            }
        }
    }

    fun finish(db: ChatDatabase, runId: String, status: String, code: String?, timestamp: String): Boolean = db.transaction {
        // A non-terminal status throws, but finishing an already finished run returns false, so
        // the first finish wins.
        require(status in terminal)
        val run = get(db, runId) ?: return@transaction false
        if (run.status in terminal) return@transaction false
        db.exec(
            "UPDATE run_records SET status=?,failure_code=?,updated_at=?,partial_text=? WHERE run_id=?",
            arrayOf(status, code, timestamp, if (run.assistantMessageId != null) "" else run.partialText, runId),
        )
        // The matching attempt_id leaves the retry row untouched if a newer attempt has already
        // replaced it.
        db.exec(
            "UPDATE retry_attempts SET status=?,updated_at=? WHERE character_id=? AND branch_id=? AND message_id=? AND attempt_id=?",
            arrayOf(status, timestamp, run.characterId, run.branchId, run.clientMessageId, run.attemptId.toString()),
        )
        true
    }
}
