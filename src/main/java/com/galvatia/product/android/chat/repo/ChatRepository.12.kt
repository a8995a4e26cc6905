/*
 * Reads a character's stored chat state on the IO dispatcher and builds one ChatMemorySummary from
 * it, and also deletes single memories. memorySummary resolves the character's branch and that
 * branch's state, reads the user profile and relationship JSON, then runs two SQL queries limited
 * to the same character and branch: one for episodic memory rows and one counting user and
 * assistant messages. Missing or wrongly shaped JSON values fall back to empty strings, empty
 * lists, zero or null instead of throwing, through safe casts and profileStrings.
 */
package com.galvatia.product.android.chat.repo

import com.galvatia.product.android.chat.storage.ChatDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

class ChatRepository {

    suspend fun memorySummary(characterId: String): ChatMemorySummary = withContext(Dispatchers.IO) {
        val (database, _) = database()
        val branch = loadBranch(database, characterId)
        val state = loadBranchState(database, characterId, branch.id)
        val userProfile = state.userProfile
        val relationship = state.relationship
        // Every nested lookup is a safe cast, so a missing impression makes personalityModel and
        // sharedWorld null too. Core traits, inside jokes, themes and milestones then all become
        // empty lists.
        val impression = relationship["impression"] as? JsonObject
        val personalityModel = impression?.get("personality_model") as? JsonObject
        val sharedWorld = impression?.get("shared_world") as? JsonObject
        val quality = relationship["quality"] as? JsonObject
        // Rows come back in ascending id order. A NULL emotion or timestamp becomes an empty
        // string.
        val episodicMemories = database.query(
            """
            SELECT id, content, emotion, importance, memory_timestamp
            FROM memories
            WHERE character_id = ? AND branch_id = ? AND kind = 'episodic'
            ORDER BY id ASC
            """.trimIndent(),
            arrayOf(characterId, branch.id),
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(
                        ChatEpisodicMemory(
                            id = cursor.getLong(0),
                            content = cursor.getString(1),
                            emotion = cursor.getString(2).orEmpty(),
                            // Importance defaults to 3 when the column is NULL.
                            importance = if (cursor.isNull(3)) 3 else cursor.getInt(3),
                            timestamp = cursor.getString(4).orEmpty(),
                        ),
                    )
                }
            }
        }
        val messageCount = database.query(
            "SELECT COUNT(*) FROM messages WHERE character_id = ? AND branch_id = ? AND role IN ('user','assistant')",
            arrayOf(characterId, branch.id),
        ).use { cursor ->
            cursor.moveToFirst()
            // COUNT(*) always yields exactly one row, so moveToFirst succeeds even when nothing
            // matches, giving 0. For example, 7 matching rows give 7, and integer division below
            // turns that into 3.
            cursor.getInt(0)
        }
        // Stage defaults to "STRANGER" when it is absent. Numbers are parsed from each primitive's
        // string content, so a non-numeric value gives 0 for the integer field and null for the
        // scores.
        ChatMemorySummary(
            stage = (relationship["stage"] as? JsonPrimitive)?.contentOrNull ?: "STRANGER",
            knownFacts = profileStrings(userProfile, "known_facts"),
            preferences = profileStrings(userProfile, "preferences"),
            dislikes = profileStrings(userProfile, "dislikes"),
            customNotes = state.customNotes.mapNotNull { (it as? JsonPrimitive)?.contentOrNull },
            userName = (userProfile["name"] as? JsonPrimitive)?.contentOrNull.orEmpty(),
            episodicMemories = episodicMemories,
            impressionOverallFeel = (impression?.get("overall_feel") as? JsonPrimitive)?.contentOrNull.orEmpty(),
            impressionCoreTraits = personalityModel?.let { profileStrings(it, "core_traits") } ?: emptyList(),
            impressionInsideJokes = sharedWorld?.let { profileStrings(it, "inside_jokes") } ?: emptyList(),
            impressionRecurringThemes = sharedWorld?.let { profileStrings(it, "recurring_themes") } ?: emptyList(),
            impressionMilestones = sharedWorld?.let { profileStrings(it, "milestone_moments") } ?: emptyList(),
            totalEpisodicMemories = episodicMemories.size,
            // One turn is a user message plus an assistant reply.
            totalTurns = messageCount / 2,
            messageCount = (relationship["total_turns"] as? JsonPrimitive)?.contentOrNull?.toIntOrNull() ?: 0,
            bondScore = (relationship["stage_score"] as? JsonPrimitive)?.contentOrNull?.toDoubleOrNull(),
            trustScore = (quality?.get("trust") as? JsonPrimitive)?.contentOrNull?.toDoubleOrNull(),
            resonanceScore = (quality?.get("emotional_resonance") as? JsonPrimitive)?.contentOrNull?.toDoubleOrNull(),
        )
    }

    /**
     * Matches on id and character only, not branch, so the row is removed whichever branch holds
     * it. An id that does not exist deletes nothing.
     */
    suspend fun deleteMemory(characterId: String, memoryId: Long): Unit = withContext(Dispatchers.IO) {
        database().first.exec(
            "DELETE FROM memories WHERE id = ? AND character_id = ?",
            arrayOf(memoryId, characterId),
        )
    }

    /**
     * Entries that are not primitives, and JSON nulls, are dropped. A missing key or a non-array
     * value yields an empty list.
     */
    private fun profileStrings(profile: JsonObject, key: String): List<String> =
        (profile[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()

}
