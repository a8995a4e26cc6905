/*
 * Stores and replays cross-device sync operations in the local chat database. Local edits go
 * through the enqueue helpers, which snapshot current rows into JSON payloads and insert them into
 * the outbox under a fresh op id. A pusher reads them with pending, wraps each with envelope and
 * removes them with deletePushed once sent. Inbound ops are parsed by parseEnvelope and passed to
 * apply, which checks the applied-op log and the bootstrap flags before dispatching by kind to a
 * private helper. The key/value sync_state table holds the pull cursor, the bootstrap flags and
 * backfill progress, and all of these paths share it.
 */
package com.galvatia.product.android.sync

import com.galvatia.product.android.chat.media.ChatImageRef
import com.galvatia.product.android.chat.protocol.StateDeltaV1
import com.galvatia.product.android.chat.protocol.validate
import com.galvatia.product.android.chat.state.StateDeltaApplier
import com.galvatia.product.android.chat.storage.ChatDatabase
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * App-private persistence for the cross-device sync layer:
 *  - `sync_outbox`       local mutations awaiting push (keyed by op_id).
 *  - `sync_applied_ops`  remote ops already folded in, so a re-delivered blob
 *                        is a no-op.
 *  - `sync_state`        `last_pulled_seq` cursor + `needs_bootstrap` flag.
 */
object SyncStore {
    /**
     * Keys in the sync_state table. Values are stored as text, and flags are written as "1" or
     * "0".
     */
    const val KEY_LAST_PULLED = "last_pulled_seq"
    const val KEY_NEEDS_BOOTSTRAP = "needs_bootstrap"
    const val KEY_BOOTSTRAP_PENDING = "bootstrap_pending"
    const val KEY_BOOTSTRAP_TARGET = "bootstrap_target"

    /**
     * Character limit that applyMessage applies to inbound content and display text before
     * inserting.
     */
    private const val MAX_TEXT = 200_000
    /**
     * Thirty days in seconds (30 × 24 × 3600 = 2,592,000). markApplied deletes applied-op records
     * older than this on every call.
     */
    private const val APPLIED_RETENTION_SECONDS = 30L * 24 * 3600

    /**
     * Backfill progress keys. The first two hold "1" once their one-time pass has finished. The
     * third holds the highest message local_id already scanned.
     */
    private const val KEY_BACKFILL_CHARACTERS = "backfill_characters_v1"
    private const val KEY_BACKFILL_BRANCH_STATE = "backfill_branch_state_v1"
    private const val KEY_BACKFILL_MESSAGES = "backfill_messages_cursor_v1"

    const val KEY_PAIRED_AT = "paired_at"

    /**
     * Shared codec for payloads and envelopes. Unknown keys in remote JSON are ignored. Null
     * properties are left out when encoding, and default values are always written.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        encodeDefaults = true
    }

    /**
     * One outbox row as read by pending. localSeq is the ordering column, and payloadJson is the
     * already-encoded payload object text that envelope parses back into a JSON object.
     */
    data class OutboxRow(
        val localSeq: Long,
        val opId: String,
        val kind: String,
        val characterId: String,
        val payloadJson: String,
        val createdAt: String,
    )

    // =================================================================
    // ===== Outbox =====
    // =================================================================

    fun pending(database: ChatDatabase, limit: Int = 100): List<OutboxRow> =
        database.query(
            "SELECT local_seq, op_id, kind, character_id, payload_json, created_at FROM sync_outbox ORDER BY local_seq ASC LIMIT ?",
            arrayOf(limit.toString()),
        ).use { cursor ->
            buildList {
                // Rows come back oldest-first by local_seq, at most limit of them, so ops are
                // pushed in the order they were queued.
                while (cursor.moveToNext()) {
                    add(
                        OutboxRow(
                            cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                            cursor.getString(3), cursor.getString(4), cursor.getString(5),
                        ),
                    )
                }
            }
        }

    /**
     * Counts every outbox row regardless of any limit. Returns 0 if the query yields no row.
     */
    fun pendingCount(database: ChatDatabase): Int =
        database.query("SELECT count(*) FROM sync_outbox").use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }

    fun deletePushed(database: ChatDatabase, opIds: Collection<String>) {
        // An empty collection returns before any transaction is opened.
        if (opIds.isEmpty()) return
        database.transaction {
            // Each op id is deleted with its own statement inside one transaction. Ids no longer
            // in the outbox match nothing and are ignored.
            opIds.forEach { database.exec("DELETE FROM sync_outbox WHERE op_id = ?", arrayOf(it)) }
        }
    }

    // =================================================================
    // ===== sync_state =====
    // =================================================================

    fun state(database: ChatDatabase, key: String): String? =
        database.query("SELECT value FROM sync_state WHERE key = ? LIMIT 1", arrayOf(key)).use { c ->
            if (c.moveToFirst()) c.getString(0) else null
        }

    fun setState(database: ChatDatabase, key: String, value: String) {
        // INSERT OR REPLACE turns this into an upsert on key, so each key only ever holds its
        // latest value.
        database.exec(
            "INSERT OR REPLACE INTO sync_state(key, value) VALUES (?,?)",
            arrayOf(key, value),
        )
    }

    /**
     * A missing or non-numeric cursor reads as 0, which means pulling starts from the beginning.
     */
    fun lastPulledSeq(database: ChatDatabase): Long =
        state(database, KEY_LAST_PULLED)?.toLongOrNull() ?: 0

    fun setLastPulledSeq(database: ChatDatabase, seq: Long) {
        setState(database, KEY_LAST_PULLED, seq.toString())
    }

    /** Durable flag that a full bootstrap is needed. */
    fun needsBootstrap(database: ChatDatabase): Boolean = state(database, KEY_NEEDS_BOOTSTRAP) == "1"

    /**
     * Sets the flag and stores a reason cut to its first 64 characters under a separate key.
     */
    fun markNeedsBootstrap(database: ChatDatabase, reason: String) {
        setState(database, KEY_NEEDS_BOOTSTRAP, "1")
        setState(database, "needs_bootstrap_reason", reason.take(64))
    }

    /**
     * Writes "0" instead of deleting the key. needsBootstrap reads that as false, the same as an
     * absent key, and the reason is blanked to match.
     */
    fun clearNeedsBootstrap(database: ChatDatabase) {
        setState(database, KEY_NEEDS_BOOTSTRAP, "0")
        setState(database, "needs_bootstrap_reason", "")
    }

    /**
     * apply clears both this pending flag and the needs-bootstrap flag only when an incoming
     * bootstrap.begin payload carries exactly this target.
     */
    fun markBootstrapPending(database: ChatDatabase, target: String) {
        setState(database, KEY_BOOTSTRAP_TARGET, target)
        setState(database, KEY_BOOTSTRAP_PENDING, "1")
    }

    /**
     * Resets the flag to "0" and the target to the empty string.
     */
    fun clearBootstrapPending(database: ChatDatabase) {
        setState(database, KEY_BOOTSTRAP_PENDING, "0")
        setState(database, KEY_BOOTSTRAP_TARGET, "")
    }

    /**
     * Only the exact string "1" counts as pending. An absent key or any other value reads as
     * false.
     */
    fun bootstrapPending(database: ChatDatabase): Boolean = state(database, KEY_BOOTSTRAP_PENDING) == "1"

    /**
     * Returns the empty string when no target has been stored.
     */
    fun bootstrapTarget(database: ChatDatabase): String = state(database, KEY_BOOTSTRAP_TARGET).orEmpty()

    // =================================================================
    // ===== Envelope (the plaintext we encrypt) =====
    // =================================================================

    /** Plaintext JSON envelope for an outbound op. */
    fun envelope(row: OutboxRow): String =
        json.encodeToString(
            SyncOpV1(
                opId = row.opId,
                kind = row.kind,
                characterId = row.characterId,
                createdAt = row.createdAt,
                payload = json.parseToJsonElement(row.payloadJson) as JsonObject,
            ),
        )

    /** Parse a decrypted remote op. Throws on a malformed blob. */
    fun parseEnvelope(plaintext: String): SyncOpV1 = json.decodeFromString(plaintext)

    // =================================================================
    // ===== Inbound apply =====
    // =================================================================

    sealed interface ApplyOutcome {
        // Applied means local state changed. Skipped means the op was handled without a change and
        // gets recorded. Gap reports a missing dependency and is never recorded.
        data object Applied : ApplyOutcome
        data class Gap(val reason: String) : ApplyOutcome
        data object Skipped : ApplyOutcome
    }

    /**
     * Fold one remote op into local state, idempotently, inside a transaction.
     * Returns [ApplyOutcome.Gap] when a dependency is missing; a gap is not
     * recorded as applied, so the op can be applied again later.
     */
    fun apply(database: ChatDatabase, seq: Long, op: SyncOpV1): ApplyOutcome {
        // The whole check, dispatch and record sequence runs inside one database.transaction
        // block. Each return@transaction leaves that block with its outcome.
        return database.transaction {
            // An op id already present in sync_applied_ops returns Skipped before any other work,
            // so a redelivered op changes nothing.
            if (isApplied(database, op.opId)) return@transaction ApplyOutcome.Skipped
            // bootstrap.begin is checked before the pending check below. Otherwise it would be
            // swallowed by that check while a bootstrap is pending.
            if (op.kind == "bootstrap.begin") {
                // A payload that fails to decode becomes null instead of throwing, so the op falls
                // through to Skipped.
                val payload = runCatching {
                    json.decodeFromJsonElement<BootstrapSyncPayload>(op.payload)
                }.getOrNull()
                // It matches only when a bootstrap is pending locally and the targets are equal.
                // For example, stored target "A" and payload target "B" leave both flags set and
                // return Skipped.
                val matches = payload != null &&
                    bootstrapPending(database) &&
                    payload.target == bootstrapTarget(database)
                if (matches) {
                    clearBootstrapPending(database)
                    clearNeedsBootstrap(database)
                }
                // The begin op is recorded as applied whether or not it matched, so a mismatched
                // begin is not tried again.
                markApplied(database, op.opId, seq)
                return@transaction if (matches) ApplyOutcome.Applied else ApplyOutcome.Skipped
            }
            if (bootstrapPending(database)) {
                // While a bootstrap is pending, incremental ops are recorded and skipped.
                markApplied(database, op.opId, seq)
                return@transaction ApplyOutcome.Skipped
            }
            // Dispatch by kind. Create and update share applyCharacter because both carry a full
            // character snapshot, and the revision comparison decides whether it lands.
            val result: ApplyOutcome = try {
                when (op.kind) {
                    "character.create" -> applyCharacter(database, op)
                    "character.update" -> applyCharacter(database, op)
                    "character.delete" -> applyCharacterDelete(database, op)
                    "branch.create" -> applyBranch(database, op)
                    "branch.delete" -> applyBranchDelete(database, op)
                    "branch.activate" -> applyBranchActivation(database, op)
                    "message.create" -> applyMessage(database, op)
                    "delta.apply" -> applyDelta(database, op)
                    "state.snapshot" -> applyStateSnapshot(database, op)
                    else -> ApplyOutcome.Skipped // unknown kind
                }
            } catch (fatal: SyncCryptoException) {
                throw fatal // a key problem must not be swallowed as "skipped"
            } catch (_: Exception) {
                // A payload that fails to apply is skipped and recorded as applied.
                ApplyOutcome.Skipped
            }
            // Everything except a gap is recorded as applied.
            if (result is ApplyOutcome.Gap) result else markApplied(database, op.opId, seq).let { result }
        }
    }

    // =================================================================
    // ===== Local capture hooks =====
    // =================================================================

    // Backfill pages messages progressively (cursor over local_id), unlike the
    // other backfill passes that run once; `sync_exported` guards against
    // double-enqueueing.
    fun backfill(database: ChatDatabase, limit: Int = 5000): Int {
        // queued counts the characters from the first pass plus every message row scanned below,
        // and it bounds the message loop. Branch and snapshot ops from the first two passes are
        // not counted.
        var queued = 0
        // The character pass runs once. Each character gets a create op followed by a
        // branch.create per branch in branch_num order, so a receiver sees the character before
        // its branches.
        if (state(database, KEY_BACKFILL_CHARACTERS) != "1") {
            val localCharacters = database.query("SELECT id FROM characters ORDER BY created_at ASC").use { c ->
                buildList { while (c.moveToNext()) add(c.getString(0)) }
            }
            localCharacters.forEach { characterId ->
                enqueueCharacterCreate(database, characterId)
                val branchIds = database.query("SELECT id FROM branches WHERE character_id = ? ORDER BY branch_num", arrayOf(characterId)).use { c ->
                    buildList { while (c.moveToNext()) add(c.getString(0)) }
                }
                branchIds.forEach { branchId ->
                    enqueueBranch(database, characterId, branchId)
                }
            }
            // The done flag is written only after every character and branch has been enqueued.
            // The count returned for this pass is the number of characters.
            setState(database, KEY_BACKFILL_CHARACTERS, "1")
            queued = localCharacters.size
        }

        // The branch-state pass runs once, in one transaction together with its done flag. Each
        // branch gets a default state row if it has none, then a state.snapshot, and the active
        // branch also gets a branch.activate.
        if (state(database, KEY_BACKFILL_BRANCH_STATE) != "1") {
            database.transaction {
                val branches = database.query(
                    "SELECT id, character_id, active FROM branches ORDER BY character_id, branch_num",
                ).use { c ->
                    buildList {
                        while (c.moveToNext()) {
                            add(Triple(c.getString(0), c.getString(1), c.getInt(2) != 0))
                        }
                    }
                }
                for ((branchId, characterId, active) in branches) {
                    // This timestamp is only stored when ensureBranchState has to insert a default
                    // row.
                    val now = Instant.now().toString()
                    // Ensuring the row first means enqueueStateSnapshot always finds a
                    // branch_state row and does not return early.
                    ensureBranchState(database, characterId, branchId, now)
                    enqueueStateSnapshot(database, characterId, branchId)
                    if (active) {
                        enqueueBranchActivation(database, characterId, branchId)
                    }
                }
                setState(database, KEY_BACKFILL_BRANCH_STATE, "1")
            }
        }

        // Resume from the stored message cursor. A value of 0 starts before the first local_id.
        var cursor = state(database, KEY_BACKFILL_MESSAGES)?.toLongOrNull() ?: 0L
        // Pages of up to 500 rows are processed until queued reaches limit or a short page ends
        // the loop. For example, limit 5000 with 3 characters queued stops after ten full pages (3
        // + 10 × 500 = 5003).
        while (queued < limit) {
            val rows = database.query(
                "SELECT local_id, character_id, branch_id, message_id, turn_id, role, content, display_content, timestamp, origin, channel, images_json FROM messages WHERE local_id > ? AND sync_exported = 0 ORDER BY local_id ASC LIMIT 500",
                arrayOf(cursor.toString()),
            ).use { c ->
                buildList {
                    while (c.moveToNext()) {
                        // The image count is the larger of the stored image-list size and 1 if the
                        // display text already holds the marker that applyMessage appends, capped
                        // at 3. For example, five stored images give 3.
                        val imageCount = maxOf(
                            json.decodeFromString<List<ChatImageRef>>(c.getString(11) ?: "[]").size,
                            if ((c.getString(7) ?: "").contains("[图片仅保存在发送设备]")) 1 else 0,
                        ).coerceAtMost(3)
                        // A null display_content falls back to content, a null origin to "user"
                        // and a null channel to "main".
                        add(BackfillMessage(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5), c.getString(6), c.getString(7) ?: c.getString(6), c.getString(8), c.getString(9) ?: "user", c.getString(10) ?: "main", imageCount))
                    }
                }
            }
            // No unexported rows past the cursor means there is nothing left to scan.
            if (rows.isEmpty()) break
            for (row in rows) {
                // The cursor advances over every row, synced or not, so the next page starts after
                // the last scanned local_id.
                cursor = maxOf(cursor, row.localId)
                // For these rows, enqueueMessage itself sets sync_exported by character, branch
                // and message id.
                if (row.role == "user" || row.role == "assistant") {
                    enqueueMessage(
                        database, row.characterId, row.branchId, row.messageId, row.turnId,
                        row.role, row.content, row.displayContent, row.timestamp, row.origin, row.channel, row.imageCount,
                    )
                } else {
                    // Only user/assistant rows are synced; other rows are just marked exported.
                    database.exec("UPDATE messages SET sync_exported = 1 WHERE local_id = ?", arrayOf(row.localId.toString()))
                }
            }
            // The cursor is saved after every page, so a call that stops at limit resumes from
            // here on the next call.
            setState(database, KEY_BACKFILL_MESSAGES, cursor.toString())
            queued += rows.size
            // A page shorter than 500 rows means no unexported rows remain beyond the cursor.
            if (rows.size < 500) break
        }
        return queued
    }

    /**
     * Buffer for one message row in the backfill, with its nullable columns already defaulted.
     */
    private data class BackfillMessage(
        val localId: Long,
        val characterId: String,
        val branchId: String,
        val messageId: String,
        val turnId: String,
        val role: String,
        val content: String,
        val displayContent: String,
        val timestamp: String,
        val origin: String,
        val channel: String,
        val imageCount: Int,
    )

    /** Full-character snapshot for `character.create`. */
    fun enqueueCharacterCreate(database: ChatDatabase, characterId: String) =
        enqueueCharacterSnapshot(database, characterId, "character.create")

    /** Full-character snapshot for `character.update` (settings + skill files). */
    fun enqueueCharacterUpdate(database: ChatDatabase, characterId: String) =
        enqueueCharacterSnapshot(database, characterId, "character.update")

    /**
     * Returns without enqueueing when the character row is gone. A null settings_json becomes
     * "{}", a null revision becomes 1, and a null updated_at falls back to created_at.
     */
    private fun enqueueCharacterSnapshot(database: ChatDatabase, characterId: String, kind: String) {
        val row = database.query(
            "SELECT display_name, settings_json, revision, updated_at, created_at FROM characters WHERE id = ? LIMIT 1",
            arrayOf(characterId),
        ).use { c ->
            if (!c.moveToFirst()) return
            SnapshotRow(c.getString(0), c.getString(1) ?: "{}", if (c.isNull(2)) 1L else c.getLong(2), c.getString(3) ?: c.getString(4))
        }
        /**
         * LinkedHashMap keeps insertion order, so skill files appear in the payload sorted by
         * path.
         */
        val skills = LinkedHashMap<String, String>()
        database.query("SELECT path, content FROM skill_files WHERE character_id = ? ORDER BY path ASC", arrayOf(characterId)).use { c ->
            while (c.moveToNext()) skills[c.getString(0)] = c.getString(1)
        }
        val payload = CharacterSyncPayload(row.displayName, row.settingsJson, skills, row.revision, row.updatedAt)
        enqueue(database, kind, characterId, json.encodeToString(payload))
    }

    /**
     * Holds the character columns read while the cursor is still open.
     */
    private data class SnapshotRow(val displayName: String, val settingsJson: String, val revision: Long, val updatedAt: String)

    /** Tombstone for `character.delete` (read the revision before deleting). */
    fun enqueueCharacterDelete(database: ChatDatabase, characterId: String) {
        /**
         * A missing character row yields revision 1 for the tombstone. The row must still exist
         * when this runs for its real revision to be sent.
         */
        val revision = database.query(
            "SELECT revision FROM characters WHERE id = ? LIMIT 1",
            arrayOf(characterId),
        ).use { c -> if (c.moveToFirst()) c.getLong(0) else 1L }
        /**
         * deletedAt is the local time at which the op was enqueued.
         */
        val payload = CharacterDeletePayload(Instant.now().toString(), revision)
        enqueue(database, "character.delete", characterId, json.encodeToString(payload))
    }

    /**
     * Enqueue a `branch.create` envelope carrying the current branch row;
     * nothing is enqueued when the row is absent.
     */
    fun enqueueBranch(database: ChatDatabase, characterId: String, branchId: String) {
        // Nothing is enqueued when no branch with this id belongs to this character.
        val payload = database.query(
            "SELECT branch_num, title, parent_branch_id, forked_from_message_id, created_at FROM branches WHERE id = ? AND character_id = ? LIMIT 1",
            arrayOf(branchId, characterId),
        ).use { c ->
            if (!c.moveToFirst()) return
            BranchSyncPayload(
                branchId = branchId, branchNum = c.getInt(0), title = c.getString(1),
                parentBranchId = c.getString(2), forkedFromMessageId = c.getString(3),
                createdAt = c.getString(4),
            )
        }
        enqueue(database, "branch.create", characterId, json.encodeToString(payload))
    }

    /** Complete persisted D7 snapshot of a branch's state. */
    fun enqueueStateSnapshot(database: ChatDatabase, characterId: String, branchId: String) {
        // The stored JSON columns are decoded into the payload's typed fields, so they are sent as
        // structured JSON rather than as strings. A missing state row enqueues nothing.
        val payload = database.query(
            "SELECT user_profile_json, relationship_json, custom_notes_json, emotion_json, d7_revision, committed_delta_ids_json, updated_at FROM branch_state WHERE character_id = ? AND branch_id = ? LIMIT 1",
            arrayOf(characterId, branchId),
        ).use { c ->
            if (!c.moveToFirst()) return
            BranchStateSnapshotPayload(
                branchId = branchId,
                userProfile = json.decodeFromString(c.getString(0)),
                relationship = json.decodeFromString(c.getString(1)),
                customNotes = json.decodeFromString(c.getString(2)),
                emotion = json.decodeFromString(c.getString(3)),
                revision = c.getLong(4),
                committedDeltaIds = json.decodeFromString(c.getString(5)),
                updatedAt = c.getString(6),
            )
        }
        enqueue(database, "state.snapshot", characterId, json.encodeToString(payload))
    }

    /**
     * Carries only the branch id. On the receiver, applyBranchActivation deactivates the
     * character's other branches.
     */
    fun enqueueBranchActivation(database: ChatDatabase, characterId: String, branchId: String) {
        enqueue(database, "branch.activate", characterId, json.encodeToString(BranchActivationPayload(branchId)))
    }

    /** `branch.delete` for a branch. */
    fun enqueueBranchDelete(database: ChatDatabase, characterId: String, branchId: String) {
        // Enqueued with no local check. The receiver skips branch number 1 and any branch it does
        // not have.
        enqueue(database, "branch.delete", characterId, json.encodeToString(BranchDeletePayload(branchId)))
    }

    fun enqueueMessage(
        database: ChatDatabase,
        characterId: String,
        branchId: String,
        messageId: String,
        turnId: String,
        role: String,
        content: String,
        displayContent: String,
        timestamp: String,
        origin: String = "user",
        channel: String = "main",
        imageCount: Int = 0,
    ) {
        // The op is queued first, and then the matching messages row is flagged as exported.
        val payload = MessageSyncPayload(messageId, branchId, turnId, role, content, displayContent, timestamp, origin, channel, imageCount)
        enqueue(database, "message.create", characterId, json.encodeToString(payload))
        // Mark as exported so the backfill can't double-enqueue this row.
        database.exec(
            "UPDATE messages SET sync_exported = 1 WHERE character_id = ? AND branch_id = ? AND message_id = ?",
            arrayOf(characterId, branchId, messageId),
        )
    }

    /**
     * The delta is sent as-is. The receiver rewrites its base and target revisions onto its own
     * chain.
     */
    fun enqueueDelta(database: ChatDatabase, characterId: String, branchId: String, delta: StateDeltaV1) {
        enqueue(database, "delta.apply", characterId, json.encodeToString(DeltaSyncPayload(branchId, delta)))
    }

    private fun enqueue(
        database: ChatDatabase,
        kind: String,
        characterId: String,
        payloadJson: String,
    ) {
        // Each op gets a random UUID id with an "op-" prefix, which receivers use for
        // deduplication in sync_applied_ops. OR IGNORE drops an insert whose key already exists.
        database.exec(
            "INSERT OR IGNORE INTO sync_outbox(op_id, kind, character_id, payload_json, created_at) VALUES (?,?,?,?,?)",
            arrayOf("op-${UUID.randomUUID()}", kind, characterId, payloadJson, Instant.now().toString()),
        )
    }

    // =================================================================
    // ===== Apply helpers =====
    // =================================================================

    private fun applyCharacter(database: ChatDatabase, op: SyncOpV1): ApplyOutcome {
        // Revisions below 1 are never applied.
        val p = json.decodeFromJsonElement<CharacterSyncPayload>(op.payload)
        if (p.revision < 1) return ApplyOutcome.Skipped
        // A lower or equal revision can never bring a deleted row back.
        val tombstone = tombstoneRevision(database, op.characterId)
        if (tombstone != null && tombstone >= p.revision) return ApplyOutcome.Skipped
        // Revisions must strictly increase, so an equal revision counts as already seen. For
        // example, a local revision of 3 skips an incoming 3 but applies an incoming 4.
        val existing = characterRevision(database, op.characterId)
        if (existing != null && existing >= p.revision) return ApplyOutcome.Skipped
        // A new character uses the payload's updatedAt as created_at as well, because the payload
        // carries no creation time.
        if (existing == null) {
            database.exec(
                "INSERT INTO characters(id, display_name, settings_json, created_at, revision, updated_at) VALUES (?,?,?,?,?,?)",
                arrayOf(op.characterId, p.displayName, p.settingsJson, p.updatedAt, p.revision.toString(), p.updatedAt),
            )
        } else {
            database.exec(
                "UPDATE characters SET display_name = ?, settings_json = ?, revision = ?, updated_at = ? WHERE id = ?",
                arrayOf(p.displayName, p.settingsJson, p.revision.toString(), p.updatedAt, op.characterId),
            )
            // An update is a full snapshot: replace skill files wholesale.
            database.exec("DELETE FROM skill_files WHERE character_id = ?", arrayOf(op.characterId))
        }
        // Each path is cut to 256 characters. OR REPLACE lets a later entry with the same stored
        // path overwrite an earlier one.
        p.skillFiles.forEach { (path, content) ->
            database.exec(
                "INSERT OR REPLACE INTO skill_files(character_id, path, content) VALUES (?,?,?)",
                arrayOf(op.characterId, path.take(256), content),
            )
        }
        if (tombstone != null) {
            // The recreate supersedes the tombstone.
            database.exec("DELETE FROM sync_tombstones WHERE character_id = ?", arrayOf(op.characterId))
        }
        return ApplyOutcome.Applied
    }

    private fun applyCharacterDelete(database: ChatDatabase, op: SyncOpV1): ApplyOutcome {
        val p = json.decodeFromJsonElement<CharacterDeletePayload>(op.payload)
        val existing = characterRevision(database, op.characterId)
        val tombstone = tombstoneRevision(database, op.characterId)
        // A live row with a newer revision wins over the delete, but an equal revision is deleted.
        // For example, local revision 2 is deleted by a tombstone at revision 2 and kept against
        // revision 1.
        if (existing != null && existing > p.revision) return ApplyOutcome.Skipped
        // A tombstone already at or above this revision makes the op a repeat.
        if (tombstone != null && tombstone >= p.revision) return ApplyOutcome.Skipped
        // Delete the character, record a tombstone and drop its pending outbox ops.
        database.exec("DELETE FROM characters WHERE id = ?", arrayOf(op.characterId))
        database.exec(
            "INSERT OR REPLACE INTO sync_tombstones(character_id, revision, deleted_at) VALUES (?,?,?)",
            arrayOf(op.characterId, p.revision.toString(), p.deletedAt),
        )
        database.exec("DELETE FROM sync_outbox WHERE character_id = ?", arrayOf(op.characterId))
        return ApplyOutcome.Applied
    }

    private fun applyBranch(database: ChatDatabase, op: SyncOpV1): ApplyOutcome {
        // A `branch.create` depends on the parent character row.
        if (characterRevision(database, op.characterId) == null) {
            // Returned as a gap so apply does not record it, and the op can succeed once the
            // character has arrived.
            return ApplyOutcome.Gap("character_missing")
        }

        val p = json.decodeFromJsonElement<BranchSyncPayload>(op.payload)
        // Existence is checked by branch id alone, not by character.
        val exists = database.query(
            "SELECT 1 FROM branches WHERE id = ? LIMIT 1",
            arrayOf(p.branchId),
        ).use { it.moveToFirst() }

        if (exists) {
            // Existing branch: update its title and parent.
            database.exec(
                "UPDATE branches SET title = ?, parent_branch_id = ?, updated_at = ? WHERE id = ? AND character_id = ?",
                arrayOf(
                    p.title.take(MAX_TEXT_BRANCH), p.parentBranchId, p.createdAt,
                    p.branchId, op.characterId,
                ),
            )
            // Creates a default state row only if none exists. Existing state is left untouched.
            ensureBranchState(database, op.characterId, p.branchId, p.createdAt)
            return ApplyOutcome.Applied
        }

        // Reuse the sender's branch number when it is free locally, else
        // allocate the next number here.
        val bnCollision = database.query(
            "SELECT 1 FROM branches WHERE character_id = ? AND branch_num = ? LIMIT 1",
            arrayOf(op.characterId, p.branchNum.toString()),
        ).use { it.moveToFirst() }
        // For example, a remote branch 2 arriving where branch 2 already exists and the highest
        // local number is 3 gets number 4.
        val branchNum: Int = if (bnCollision) {
            // Next number = MAX(branch_num)+1 over this character's branches.
            database.query(
                "SELECT COALESCE(MAX(branch_num), 0) + 1 FROM branches WHERE character_id = ?",
                arrayOf(op.characterId),
            ).use { c -> if (c.moveToFirst()) c.getInt(0) else 1 }
        } else {
            p.branchNum
        }

        // New branches start inactive with zero cleared messages, and created_at also serves as
        // updated_at.
        database.exec(
            "INSERT INTO branches(id, character_id, branch_num, title, parent_branch_id, forked_from_message_id, cleared_message_count, active, created_at, updated_at) VALUES (?,?,?,?,?,?,?,?,?,?)",
            arrayOf(
                p.branchId, op.characterId, branchNum.toString(),
                p.title.take(MAX_TEXT_BRANCH), p.parentBranchId, p.forkedFromMessageId,
                "0", "0", p.createdAt, p.createdAt,
            ),
        )
        ensureBranchState(database, op.characterId, p.branchId, p.createdAt)
        return ApplyOutcome.Applied
    }

    /**
     * OR IGNORE keeps any existing state row, so repeated calls change nothing. The defaults start
     * at revision 0, the only revision applyStateSnapshot will overwrite.
     */
    private fun ensureBranchState(database: ChatDatabase, characterId: String, branchId: String, createdAt: String) {
        // Default state document for a branch that has none yet.
        database.exec(
            "INSERT OR IGNORE INTO branch_state(character_id, branch_id, user_profile_json, relationship_json, custom_notes_json, emotion_json, d7_revision, committed_delta_ids_json, updated_at) VALUES (?,?,?,?,?,?,?,?,?)",
            arrayOf(characterId, branchId, "{}", """{"stage":"STRANGER"}""", "[]", "{}", "0", "[]", createdAt),
        )
    }

    private fun applyMessage(database: ChatDatabase, op: SyncOpV1): ApplyOutcome {
        // A missing character is a gap here, so the message waits for its character.create.
        if (characterRevision(database, op.characterId) == null) return ApplyOutcome.Gap("character_missing")
        val p = json.decodeFromJsonElement<MessageSyncPayload>(op.payload)
        // Only user/assistant transcript rows are synced.
        if (p.role != "user" && p.role != "assistant") return ApplyOutcome.Skipped
        // Drop out-of-range image counts.
        if (p.imageCount < 0 || p.imageCount >= 4) return ApplyOutcome.Skipped

        // The target branch must exist for this character; otherwise report a gap.
        val branchExistsForCharacter = database.query(
            "SELECT 1 FROM branches WHERE id = ? AND character_id = ? LIMIT 1",
            arrayOf(p.branchId, op.characterId),
        ).use { it.moveToFirst() }
        if (!branchExistsForCharacter) return ApplyOutcome.Gap("branch_missing")

        // Already present locally: nothing to do.
        val existingContent = database.query(
            "SELECT content FROM messages WHERE character_id = ? AND branch_id = ? AND message_id = ? LIMIT 1",
            arrayOf(op.characterId, p.branchId, p.messageId),
        ).use { c -> if (c.moveToFirst()) c.getString(0) else null }
        // A message is identified by character, branch and message id. Its content is not
        // compared.
        if (existingContent != null) return ApplyOutcome.Skipped

        // Images are not synced; the display text notes that they stay on the sending device.
        val displayContent =
            (p.displayContent.take(MAX_TEXT) +
                if (p.imageCount > 0 && !p.displayContent.contains("[图片仅保存在发送设备]")) "\n[图片仅保存在发送设备]" else "")
                .take(MAX_TEXT)
        // Inbound rows are inserted with sync_exported = 1, so the local backfill never sends them
        // back, and images_json is always empty. When imageCount is positive and the marker is
        // absent, the marker is appended on a new line, and the result is cut again to MAX_TEXT.
        database.exec(
            "INSERT INTO messages(character_id, branch_id, message_id, turn_id, role, content, display_content, timestamp, origin, channel, images_json, sync_exported) VALUES (?,?,?,?,?,?,?,?,?,?,?,1)",
            arrayOf(
                op.characterId, p.branchId, p.messageId, p.turnId, p.role,
                p.content.take(MAX_TEXT), displayContent, p.timestamp,
                p.origin, p.channel, "[]",
            ),
        )
        return ApplyOutcome.Applied
    }

    private fun applyDelta(database: ChatDatabase, op: SyncOpV1): ApplyOutcome {
        if (characterRevision(database, op.characterId) == null) return ApplyOutcome.Gap("character_missing")
        val p = json.decodeFromJsonElement<DeltaSyncPayload>(op.payload)

        // Without a branch_state row there is no local revision to rebase onto, so the op waits as
        // a gap.
        val localRevision = database.query(
            "SELECT d7_revision FROM branch_state WHERE character_id = ? AND branch_id = ? LIMIT 1",
            arrayOf(op.characterId, p.branchId),
        ).use { c -> if (c.moveToFirst()) c.getLong(0) else null }
            ?: return ApplyOutcome.Gap("branch_state_missing") // snapshot not here yet

        // The receiver assigns the revision from its local chain. Reject any
        // payload that is not a well-formed delta before rewriting that chain.
        runCatching { p.delta.validate() }.onFailure { return ApplyOutcome.Skipped }
        // Rebase the delta onto the local revision.
        val normalized = p.delta.copy(
            baseRevision = localRevision,
            targetRevision = localRevision + 1,
        )
        // For example, a local revision of 7 turns any incoming base and target into 7 and 8
        // before StateDeltaApplier runs. A result that is not applied becomes Skipped and is still
        // recorded.
        val result = StateDeltaApplier.apply(database, op.characterId, p.branchId, normalized)
        return if (result.applied) ApplyOutcome.Applied else ApplyOutcome.Skipped
    }

    private fun applyStateSnapshot(database: ChatDatabase, op: SyncOpV1): ApplyOutcome {
        val p = json.decodeFromJsonElement<BranchStateSnapshotPayload>(op.payload)
        // A missing row is a gap, so the snapshot waits until branch.create has created the
        // default state.
        val currentRevision = database.query(
            "SELECT d7_revision FROM branch_state WHERE character_id = ? AND branch_id = ? LIMIT 1",
            arrayOf(op.characterId, p.branchId),
        ).use { c -> if (c.moveToFirst()) c.getLong(0) else null }
            ?: return ApplyOutcome.Gap("branch_state_missing")
        // Only a branch state still at revision 0 takes the snapshot.
        if (currentRevision != 0L) return ApplyOutcome.Skipped
        // The d7_revision = 0 condition repeats the check in SQL. Afterwards the row holds the
        // sender's revision, so later snapshots for this branch are skipped unless that revision
        // is 0.
        database.exec(
            "UPDATE branch_state SET user_profile_json = ?, relationship_json = ?, custom_notes_json = ?, emotion_json = ?, d7_revision = ?, committed_delta_ids_json = ?, updated_at = ? WHERE character_id = ? AND branch_id = ? AND d7_revision = 0",
            arrayOf(
                p.userProfile.toString(), p.relationship.toString(), p.customNotes.toString(),
                p.emotion.toString(), p.revision.toString(),
                Json.encodeToString(p.committedDeltaIds), p.updatedAt, op.characterId, p.branchId,
            ),
        )
        return ApplyOutcome.Applied
    }

    private fun applyBranchDelete(database: ChatDatabase, op: SyncOpV1): ApplyOutcome {
        val p = json.decodeFromJsonElement<BranchDeletePayload>(op.payload)
        // The lookup is scoped to this character, so a branch id belonging to another character
        // counts as already gone.
        val branchNum = database.query(
            "SELECT branch_num FROM branches WHERE id=? AND character_id=? LIMIT 1",
            arrayOf(p.branchId, op.characterId),
        ).use { c -> if (c.moveToFirst()) c.getInt(0) else null }
        if (branchNum == null) return ApplyOutcome.Skipped   // already gone
        if (branchNum <= 1) return ApplyOutcome.Skipped      // the first branch is never deleted
        // Whether the branch was active is read before deletion, so another branch can be
        // activated afterwards.
        val wasActive = database.query(
            "SELECT active FROM branches WHERE id=? AND character_id=? LIMIT 1",
            arrayOf(p.branchId, op.characterId),
        ).use { c -> c.moveToFirst() && c.getInt(0) == 1 }

        // The branch's messages, state and memories rows are removed before the branch row itself.
        database.exec("DELETE FROM messages WHERE character_id=? AND branch_id=?", arrayOf(op.characterId, p.branchId))
        database.exec("DELETE FROM branch_state WHERE character_id=? AND branch_id=?", arrayOf(op.characterId, p.branchId))
        database.exec("DELETE FROM memories WHERE character_id=? AND branch_id=?", arrayOf(op.characterId, p.branchId))
        database.exec("DELETE FROM branches WHERE id=? AND character_id=?", arrayOf(p.branchId, op.characterId))

        if (wasActive) {
            // The surviving branch with the lowest number becomes active. For example, deleting
            // active branch 3 out of 1, 2 and 3 activates branch 1.
            val lowest = database.query(
                "SELECT id FROM branches WHERE character_id=? ORDER BY branch_num ASC LIMIT 1",
                arrayOf(op.characterId),
            ).use { c -> if (c.moveToFirst()) c.getString(0) else null }
            if (lowest != null) database.exec("UPDATE branches SET active=1 WHERE id=?", arrayOf(lowest))
        }
        return ApplyOutcome.Applied
    }

    private fun applyBranchActivation(database: ChatDatabase, op: SyncOpV1): ApplyOutcome {
        val p = json.decodeFromJsonElement<BranchActivationPayload>(op.payload)
        val exists = database.query(
            "SELECT 1 FROM branches WHERE id = ? AND character_id = ? LIMIT 1",
            arrayOf(p.branchId, op.characterId),
        ).use { it.moveToFirst() }
        // A branch not yet present is a gap, so activation waits for its branch.create.
        if (!exists) return ApplyOutcome.Gap("branch_missing")
        // Clearing every branch first and then setting one leaves exactly one active branch for
        // this character.
        database.exec("UPDATE branches SET active = 0 WHERE character_id = ?", arrayOf(op.characterId))
        database.exec(
            "UPDATE branches SET active = 1 WHERE id = ? AND character_id = ?",
            arrayOf(p.branchId, op.characterId),
        )
        return ApplyOutcome.Applied
    }

    /**
     * Null means there is no character row. The apply helpers use this both as an existence check
     * and for ordering revisions.
     */
    private fun characterRevision(database: ChatDatabase, characterId: String): Long? =
        database.query(
            "SELECT revision FROM characters WHERE id = ? LIMIT 1",
            arrayOf(characterId),
        ).use { c -> if (c.moveToFirst()) c.getLong(0) else null }

    /**
     * Null means there is no tombstone. applyCharacter skips any revision at or below a stored
     * tombstone revision.
     */
    private fun tombstoneRevision(database: ChatDatabase, characterId: String): Long? =
        database.query(
            "SELECT revision FROM sync_tombstones WHERE character_id = ? LIMIT 1",
            arrayOf(characterId),
        ).use { c -> if (c.moveToFirst()) c.getLong(0) else null }

    /**
     * Title length cap applied by applyBranch on both insert and update.
     */
    private const val MAX_TEXT_BRANCH = 200

    /**
     * A hit here makes apply return Skipped before dispatch. Only op ids recorded by markApplied
     * within the retention window are found.
     */
    private fun isApplied(database: ChatDatabase, opId: String): Boolean =
        database.query("SELECT 1 FROM sync_applied_ops WHERE op_id = ? LIMIT 1", arrayOf(opId)).use { it.moveToFirst() }

    /**
     * OR IGNORE keeps the first record for an op id. Every call also deletes records whose
     * applied_at text sorts before the cutoff text.
     */
    private fun markApplied(database: ChatDatabase, opId: String, seq: Long) {
        database.exec(
            "INSERT OR IGNORE INTO sync_applied_ops(op_id, seq, applied_at) VALUES (?,?,?)",
            arrayOf(opId, seq.toString(), Instant.now().toString()),
        )
        // The cutoff is now minus 2,592,000 seconds, written in the same Instant text form as
        // applied_at.
        val cutoff = Instant.now().minusSeconds(APPLIED_RETENTION_SECONDS).toString()
        database.exec("DELETE FROM sync_applied_ops WHERE applied_at < ?", arrayOf(cutoff))
    }
}
