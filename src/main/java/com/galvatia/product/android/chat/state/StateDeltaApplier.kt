/*
 * Applies one state delta to a character branch's stored state inside a single database
 * transaction. It reads the branch_state row, creating a default row when none exists, and rejects
 * deltas that were already committed or were built on another revision. Each state section is
 * merged through StateMerger, and the merged JSON is written back with the delta's target revision
 * and the extended committed-id list. Episodic and semantic memory entries are then inserted, and
 * a Result reports whether the delta applied and which revision is now current.
 */
package com.galvatia.product.android.chat.state

import com.galvatia.product.android.chat.protocol.StateDeltaV1
import com.galvatia.product.android.chat.storage.ChatDatabase
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

object StateDeltaApplier {
    data class Result(val applied: Boolean, val revision: Long, val reason: String? = null)

    fun apply(database: ChatDatabase, characterId: String, branchId: String, delta: StateDeltaV1): Result = database.transaction {
            var row = readRow(database, characterId, branchId)
            if (row == null) insertEmptyState(database, characterId, branchId)
            /**
             * When the row was just inserted, this in-memory default mirrors the inserted values
             * so that merging starts from the same state.
             */
            row = row ?: Row(JsonObject(emptyMap()), Json.parseToJsonElement("{\"stage\":\"STRANGER\"}").jsonObject, JsonArray(emptyList()), JsonObject(emptyMap()), 0, emptyList())
            /**
             * The duplicate check runs before the revision check, so a replayed delta reports
             * "duplicate" and not a conflict.
             */
            if (delta.deltaId in row.committedIds) return@transaction Result(false, row.revision, "duplicate")
            /**
             * This is optimistic concurrency: with a stored revision of 3, only a delta whose
             * baseRevision is 3 applies, and the row then takes that delta's targetRevision.
             */
            if (delta.baseRevision != row.revision) return@transaction Result(false, row.revision, "revision_conflict")
            val now = Instant.now().toString()
            val relationship = StateMerger.mergeRelationship(row.relationship, delta.relationship, now)
            val emotion = StateMerger.mergeEmotion(row.emotion, delta.emotion)
            val profile = StateMerger.mergeProfile(row.userProfile, delta.memory.userProfile)
            val notes = StateMerger.mergeNotes(row.customNotes, delta.memory.customNotes)
            val committed = StateMerger.committedIds(row.committedIds, delta.deltaId)
            /**
             * The update and the memory inserts share the transaction, so a failure in any of them
             * rolls back the whole delta.
             */
            database.exec("UPDATE branch_state SET user_profile_json = ?, relationship_json = ?, custom_notes_json = ?, emotion_json = ?, d7_revision = ?, committed_delta_ids_json = ?, updated_at = ? WHERE character_id = ? AND branch_id = ?", arrayOf(profile.toString(), relationship.toString(), notes.toString(), emotion.toString(), delta.targetRevision.toString(), JsonArray(committed.map(::JsonPrimitive)).toString(), now, characterId, branchId))
            delta.memory.changes.orEmpty().forEach { change ->
                if (change.kind == "episodic" || change.kind == "semantic") {
                    // The values are bounded before insertion: content is cut to 8000 characters,
                    // an importance of 9 becomes 5, and only the first 32 tags are kept, each cut
                    // to 128 characters.
                    if (change.content.isNotBlank()) database.exec("INSERT INTO memories(character_id, branch_id, kind, content, emotion, importance, tags_json, memory_timestamp, created_at) VALUES (?,?,?,?,?,?,?,?,?)", arrayOf(characterId, branchId, change.kind, change.content.take(8000), change.emotion?.take(32), change.importance?.coerceIn(1, 5)?.toString(), JsonArray(change.tags.orEmpty().take(32).map { JsonPrimitive(it.take(128)) }).toString(), change.timestamp?.take(64), now))
                }
            }
            Result(true, delta.targetRevision)
        }

    private data class Row(val userProfile: JsonObject, val relationship: JsonObject, val customNotes: JsonArray, val emotion: JsonObject, val revision: Long, val committedIds: List<String>)

    /**
     * Returns null only when no row exists, and committed ids that are not string primitives are
     * dropped.
     */
    private fun readRow(database: ChatDatabase, characterId: String, branchId: String): Row? = database.query("SELECT user_profile_json, relationship_json, custom_notes_json, emotion_json, d7_revision, committed_delta_ids_json FROM branch_state WHERE character_id = ? AND branch_id = ? LIMIT 1", arrayOf(characterId, branchId)).use { cursor ->
        if (!cursor.moveToFirst()) null else Row(jsonObject(cursor.getString(0)), jsonObject(cursor.getString(1)), jsonArray(cursor.getString(2)), jsonObject(cursor.getString(3)), cursor.getLong(4), jsonArray(cursor.getString(5)).mapNotNull { (it as? JsonPrimitive)?.contentOrNull })
    }

    private fun insertEmptyState(database: ChatDatabase, characterId: String, branchId: String) = database.exec("INSERT INTO branch_state(character_id, branch_id, user_profile_json, relationship_json, custom_notes_json, emotion_json, d7_revision, committed_delta_ids_json, updated_at) VALUES (?,?,?,?,?,?,?,?,?)", arrayOf(characterId, branchId, "{}", "{\"stage\":\"STRANGER\"}", "[]", "{}", "0", "[]", Instant.now().toString()))

    /**
     * Null, blank or malformed text yields an empty object, so damaged columns never abort a
     * merge.
     */
    private fun jsonObject(raw: String?) = runCatching { Json.parseToJsonElement(raw.orEmpty().ifBlank { "{}" }).jsonObject }.getOrDefault(JsonObject(emptyMap()))
    private fun jsonArray(raw: String?) = runCatching { Json.parseToJsonElement(raw.orEmpty().ifBlank { "[]" }).jsonArray }.getOrDefault(JsonArray(emptyList()))
}
