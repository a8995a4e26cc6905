/*
 * Merges incoming JSON patches into the stored relationship, emotion, user-profile and notes
 * state, building each result from a fresh map so the inputs are left as they were.
 * mergeRelationship copies pass-through keys first and then layers the turn event, the impression
 * merge, the summed quality deltas and the emotional-event count on top. It ends by writing back
 * the stored stage and recomputing stage_score from the merged map. List-shaped data is kept
 * bounded throughout: appends are deduplicated by exact text and trimmed to their newest entries.
 */
package com.galvatia.product.android.chat.state

import com.galvatia.product.android.chat.protocol.UserProfileDelta
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Deterministic state merge.
 *
 * Every function returns a NEW object and never mutates its inputs.
 */
object StateMerger {

    /** Accepted stage values; anything else reads as `"STRANGER"`. */
    private val STAGES = setOf("STRANGER", "ACQUAINTANCE", "FRIEND", "CLOSE_FRIEND", "INTIMATE")

    /** Emotion labels accepted by [mergeEmotion]; any other label keeps the prior emotion. */
    private val EMOTION_LABELS = setOf(
        "happy", "sad", "surprised", "angry", "neutral", "tender",
        "touched", "anxious", "nostalgic", "playful", "proud", "lonely",
    )

    /** The quality axes that quality deltas may move. */
    private val QUALITY_KEYS = listOf("trust", "understanding", "emotional_resonance", "shared_experience")

    /**
     * Notes are cut to their first 64 items, while committed ids and relationship events keep
     * their newest entries.
     */
    private const val NOTES_MAX_ITEMS = 64
    private const val NOTE_MAX_CHARS = 2_000
    private const val COMMITTED_IDS_CAP = 500
    private const val TURN_EVENTS_CAP = 200
    private const val OVERALL_FEEL_LINES = 15

    /**
     * The current stage. Missing or out-of-range → `"STRANGER"`.
     */
    fun stageOf(relationship: JsonObject): String =
        relationship["stage"]?.stringOrNull()?.takeIf { it in STAGES } ?: "STRANGER"

    /**
     * Merges a relationship patch. Keys the merge does not handle itself pass through; a
     * `turn_delta` is applied only when its event's turn is exactly `total_turns + 1`, quality
     * deltas are added and clamped to `[0, 100]`, and `stage_score` is recomputed.
     */
    fun mergeRelationship(
        existing: JsonObject,
        patch: JsonObject,
        now: String,
    ): JsonObject {
        // An empty patch returns the input as it is, so last_updated and stage_score are not
        // refreshed.
        if (patch.isEmpty()) return existing

        // Pass-through keys are copied before anything else, so a total_turns sent in the patch is
        // the value the turn check below compares against, and a stage sent in the patch is
        // overwritten further down.
        val out = existing.toMutableMap()
        // The stage is kept from the existing state, never taken from the patch.
        val stage = stageOf(existing)
        patch.forEach { (key, value) -> if (key !in HANDLED_KEYS) out[key] = value }

        // A turn delta only lands for the next turn in sequence; its quality delta lands with it.
        var turnQuality: Map<String, Double> = emptyMap()
        (patch["turn_delta"] as? JsonObject)?.let { turnDelta ->
            val event = turnDelta["event"] as? JsonObject
            // The turn must parse as an Int, so a turn written as 5.0 parses to null and the delta
            // is skipped.
            val eventTurn = event?.get("turn")?.intOrNull()
            val currentTotalTurns = out["total_turns"]?.intOrNull() ?: 0
            // With total_turns 4, only an event with turn 5 applies, and a repeated turn 5 or a
            // jump to 7 is dropped. When total_turns is missing it counts as 0, so the first event
            // must carry turn 1.
            if (event != null && eventTurn == currentTotalTurns + 1) {
                out["total_turns"] = JsonPrimitive(eventTurn)
                val current = (out["relationship_events"] as? JsonArray)?.toList() ?: emptyList()
                // Once the list holds 200 events, each new event pushes out the oldest one.
                out["relationship_events"] = JsonArray((current + event).takeLast(TURN_EVENTS_CAP))
                turnDelta["emotional_event"]?.booleanOrNull()
                    ?.takeIf { it }
                    ?.let {
                        out["emotional_events_count"] =
                            JsonPrimitive((out["emotional_events_count"]?.intOrNull() ?: 0) + 1)
                    }
                turnQuality = turnDelta["quality_delta"]?.numericMap() ?: emptyMap()
            }
        }

        (patch["impression_patch"] as? JsonObject)?.takeIf { it.isNotEmpty() }?.let { impressionPatch ->
            out["impression"] = mergeImpression(
                (out["impression"] as? JsonObject) ?: JsonObject(emptyMap()),
                impressionPatch,
            )
        }

        // The turn delta's quality values and the top-level quality_delta are summed per key. For
        // example, trust +3 from the turn and +2 from the top level on an existing 98 gives 103,
        // which is clamped to 100.
        val qualityAdds = turnQuality.toMutableMap()
        (patch["quality_delta"]?.numericMap() ?: emptyMap())
            .forEach { (key, value) -> qualityAdds[key] = (qualityAdds[key] ?: 0.0) + value }
        if (qualityAdds.isNotEmpty()) {
            val quality = (out["quality"] as? JsonObject)?.toMutableMap() ?: mutableMapOf()
            // Only the four listed axes are written. Other keys in the deltas are ignored, and
            // other keys already in quality stay untouched.
            for (key in QUALITY_KEYS) {
                val add = qualityAdds[key] ?: continue
                val clamped = ((quality[key]?.doubleOrNull() ?: 0.0) + add).coerceIn(0.0, 100.0)
                quality[key] = JsonPrimitive(clamped)
            }
            out["quality"] = JsonObject(quality)
        }

        // This top-level flag counts separately from the turn delta's own emotional_event flag.
        if (patch["emotional_event"]?.booleanOrNull() == true) {
            out["emotional_events_count"] = JsonPrimitive((out["emotional_events_count"]?.intOrNull() ?: 0) + 1)
        }

        out["stage"] = JsonPrimitive(stage)
        // The score is computed from the fully merged map, with the restored stage already in
        // place.
        out["stage_score"] = JsonPrimitive(RelationshipTurnDelta.computeStageScore(JsonObject(out)))
        out["last_updated"] = JsonPrimitive(now)
        return JsonObject(out)
    }

    /**
     * Takes the patch with `current` set to its label when the label is valid, else keeps the prior.
     */
    fun mergeEmotion(existing: JsonObject, patch: JsonObject): JsonObject {
        // The first key that is present wins. If current is present but is not a primitive, the
        // label is null and dominant is never consulted.
        val label = (patch["current"] ?: patch["dominant"] ?: patch["value"])?.stringOrNull()
        if (label == null || label !in EMOTION_LABELS) return existing
        // The result is built from the patch alone, so fields present only in the existing emotion
        // are not carried over.
        return JsonObject(patch + ("current" to JsonPrimitive(label)))
    }

    /** The profile name plus the three replace/append lists. */
    fun mergeProfile(existing: JsonObject, patch: UserProfileDelta?): JsonObject {
        // A null patch returns the existing profile unchanged.
        patch ?: return existing
        val out = existing.toMutableMap()
        patch.name?.let { out["name"] = JsonPrimitive(it) }
        applyValues(out, "known_facts", patch.knownFactsReplace, patch.knownFactsAdd)
        applyValues(out, "preferences", patch.preferencesReplace, patch.preferencesAdd)
        applyValues(out, "dislikes", patch.dislikesReplace, patch.dislikesAdd)
        return JsonObject(out)
    }

    /**
     * Replaces the notes when a replacement is given, bounded to [NOTES_MAX_ITEMS] notes of at most
     * [NOTE_MAX_CHARS] characters each.
     */
    fun mergeNotes(existing: JsonArray, replacement: List<String>?): JsonArray {
        // A null replacement keeps the existing notes, while an empty list clears them.
        replacement ?: return existing
        return JsonArray(replacement.take(NOTES_MAX_ITEMS).map { JsonPrimitive(it.take(NOTE_MAX_CHARS)) })
    }

    /** Bounded committed-delta-id list. */
    fun committedIds(current: List<String>, deltaId: String): List<String> =
        (current + deltaId).takeLast(COMMITTED_IDS_CAP)

    /**
     * The replace list is applied first, and each added value is then deduplicated against that
     * new list. Added values are trimmed and cut to 240 characters, and the comparison uses the
     * cut text. An object element counts only through its string value field.
     */
    private fun applyValues(
        out: MutableMap<String, JsonElement>,
        key: String,
        replace: List<String>?,
        add: List<JsonElement>?,
    ) {
        // A replacement keeps its first 32 entries, whereas the append path below keeps the last
        // 32.
        replace?.let { out[key] = JsonArray(it.take(32).map<String, JsonElement> { s -> JsonPrimitive(s) }) }
        // With no additions, the replaced list, or the untouched existing one, is final.
        add ?: return
        val items = ((out[key] as? JsonArray)?.toMutableList()) ?: mutableListOf()
        for (el in add) {
            val text = when (el) {
                is JsonPrimitive -> el.contentOrNull
                else -> el.jsonObject?.get("value")?.stringOrNull()
            }?.trim()
            if (text != null && text.isNotEmpty()) {
                val truncated = text.take(240)
                if (items.none { it is JsonPrimitive && it.contentOrNull == truncated }) {
                    items.add(JsonPrimitive(truncated))
                }
            }
        }
        // With 32 items already stored, adding 2 new ones drops the 2 oldest.
        out[key] = JsonArray(items.takeLast(32))
    }

    /** Applies the `overall_feel` append and the capped trait and shared-world additions. */
    private fun mergeImpression(existing: JsonObject, patch: JsonObject): JsonObject {
        val out = existing.toMutableMap()
        (patch["overall_feel_append"]?.stringOrNull())?.takeIf { it.isNotBlank() }?.let { append ->
            // The cleared-relationship placeholder is dropped instead of being kept as prior text.
            val priorText = (out["overall_feel"]?.stringOrNull())
                ?.takeUnless { it == "\uff08\u5173\u7cfb\u5df2\u6e05\u96f6\uff0c\u5c1a\u672a\u5f62\u6210\u5370\u8c61\uff09" }
                .orEmpty()
            // The appended text joins the prior lines, blank lines are dropped, and only the
            // newest 15 lines remain.
            val lines = priorText.split('\n') + append
            out["overall_feel"] = JsonPrimitive(lines.filter { it.isNotBlank() }.takeLast(OVERALL_FEEL_LINES).joinToString("\n"))
        }
        (out["personality_model"] as? JsonObject).let { model ->
            val m = model?.toMutableMap() ?: mutableMapOf()
            patch["core_traits_add"]?.let { add ->
                m["core_traits"] = appended(m["core_traits"], stringList(add), 10)
            }
            // The model is written back even when nothing was added, so a missing or non-object
            // personality_model becomes an object after any impression merge.
            out["personality_model"] = JsonObject(m)
        }
        (out["shared_world"] as? JsonObject).let { world ->
            val m = world?.toMutableMap() ?: mutableMapOf()
            // Each add key maps to its own list inside shared_world, and each list is capped at
            // 10.
            listOf("inside_jokes_add" to "inside_jokes", "recurring_themes_add" to "recurring_themes", "milestone_moments_add" to "milestone_moments")
                .forEach { (addKey, targetKey) ->
                    patch[addKey]?.let { add -> m[targetKey] = appended(m[targetKey], stringList(add), 10) }
                }
            // As with personality_model, shared_world is always rewritten as an object.
            out["shared_world"] = JsonObject(m)
        }
        return JsonObject(out)
    }

    /**
     * A non-array existing value starts from empty. Exact-text duplicates are skipped, and the
     * newest cap items are kept.
     */
    private fun appended(existing: JsonElement?, add: List<String>, cap: Int): JsonArray {
        val items = (existing as? JsonArray)?.toMutableList() ?: mutableListOf()
        // The duplicate check also sees items added earlier in the same call, so a repeated value
        // in add lands only once.
        for (s in add) if (items.none { it is JsonPrimitive && it.contentOrNull == s }) items.add(JsonPrimitive(s))
        return JsonArray(items.takeLast(cap))
    }

    /**
     * A non-array input yields an empty list, and non-primitive or null elements are skipped.
     */
    private fun stringList(el: JsonElement): List<String> {
        return ((el as? JsonArray) ?: return emptyList()).mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
    }

    /**
     * A non-object input yields null. Because kotlinx parses a primitive's content, a quoted "3"
     * still counts as 3.0, while NaN, infinities and non-numeric values are dropped.
     */
    private fun JsonElement.numericMap(): Map<String, Double>? =
        (this as? JsonObject)?.mapNotNull { (k, v) ->
            val number = v.doubleOrNull()
            // Dropping non-finite values keeps NaN out of the clamped quality sums.
            if (number != null && number.isFinite()) k to number else null
        }?.toMap()

    /**
     * Each helper returns null for arrays and objects instead of throwing.
     */
    private fun JsonElement.stringOrNull(): String? = (this as? JsonPrimitive)?.contentOrNull
    private fun JsonElement.intOrNull(): Int? = (this as? JsonPrimitive)?.intOrNull
    private fun JsonElement.doubleOrNull(): Double? = (this as? JsonPrimitive)?.doubleOrNull
    private fun JsonElement.booleanOrNull(): Boolean? = (this as? JsonPrimitive)?.booleanOrNull

    /**
     * A non-throwing cast, unlike the library's jsonObject accessor.
     */
    private val JsonElement.jsonObject: JsonObject? get() = this as? JsonObject

    /** The patch keys [mergeRelationship] handles itself and never passes through raw. */
    private val HANDLED_KEYS = setOf("impression_patch", "quality_delta", "turn_delta", "emotional_event")
}
