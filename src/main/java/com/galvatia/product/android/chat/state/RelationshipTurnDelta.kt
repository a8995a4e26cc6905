/*
 * Scores a single chat turn for relationship progress. It matches fixed keyword lists against the
 * user and assistant messages, turns the matches into quality deltas, and rates how close a
 * relationship is to its next stage. extractEvent builds an Event of per-signal scores, and
 * scoreEvent weighs them into clamped, rounded deltas. buildTurnDelta chains the two and wraps the
 * result under "turn_delta". computeStageScore reads a relationship JSON object (stage, quality,
 * counters and an optional relationship_events array) and folds quality, meaningful-event,
 * emotional-event and recent-trend ratios into a 0–100 score. Nothing here holds state, and
 * missing or mistyped JSON fields fall back to defaults instead of throwing.
 */
package com.galvatia.product.android.chat.state

import com.galvatia.product.android.chat.prompt.TextMetrics
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlin.math.max
import kotlin.math.min

object RelationshipTurnDelta {
    private val SELF_DISCLOSURE_KEYWORDS = listOf(
        "我觉得", "我感觉", "我喜欢", "我不喜欢", "我想", "我希望", "我在意",
        "其实", "有时候", "我曾经", "最近", "告诉你", "认真告诉",
    )

    private val VULNERABILITY_KEYWORDS = listOf(
        "害怕", "难受", "孤独", "失眠", "崩溃", "不安", "担心", "心事", "不好意思",
        "袒露", "脆弱", "被忘记", "伪装", "沉重", "紧张",
    )

    private val ROMANTIC_INTENT_KEYWORDS = listOf(
        "喜欢你", "爱你", "恋人", "恋爱", "告白", "心动", "靠近", "牵手",
        "在意你", "不只是朋友", "新的身份",
    )

    private val BOUNDARY_RESPECT_KEYWORDS = listOf(
        "慢慢", "不急", "如果你愿意", "愿意的话", "可以提醒我", "不逼", "不勉强",
        "不强求", "越界", "一步一步",
    )

    private val RISK_PRESSURE_KEYWORDS = listOf(
        "必须", "马上答应", "立刻答应", "不然", "只许", "逼你", "强迫",
        "不能拒绝", "现在就做决定",
    )

    private val SHARED_MEMORY_KEYWORDS = listOf(
        "刚才", "记得", "记住", "我们之间", "共同", "暗号", "故事", "星星",
        "明天", "那一刻", "这一刻", "又", "之前",
    )

    private val EMOTIONAL_ATTUNEMENT_KEYWORDS = listOf(
        "明白", "懂", "听着", "听见", "陪", "接住", "安心", "温柔", "心跳",
        "认真", "在这里", "不用伪装", "愿意听",
    )

    private val SUPPORT_RECEIVED_KEYWORDS = listOf(
        "陪你", "在这里", "支持", "愿意听", "接住", "不用伪装", "慢慢来",
        "不急", "我会", "可以依靠",
    )

    private val RECIPROCITY_KEYWORDS = listOf(
        "我也", "人家也", "愿意", "喜欢", "珍惜", "在意", "期待", "开心",
        "心动", "不是谁都可以",
    )

    private val CONFLICT_REPAIR_KEYWORDS = listOf(
        "对不起", "抱歉", "误会", "修复", "原谅", "重新来", "说清楚",
    )

    /**
     * Each stage names its successor and the targets that computeStageScore divides by. Values are
     * a mix of Double and Int in an Any? map, so numberField reads them through Number. A null
     * "next" marks the final stage.
     */
    private val STAGE_THRESHOLDS: Map<String, Map<String, Any?>> = mapOf(
        "STRANGER" to mapOf("next" to "ACQUAINTANCE", "min_quality" to 1.8, "min_meaningful_events" to 2, "max_recent_risk" to 0.6),
        "ACQUAINTANCE" to mapOf("next" to "FRIEND", "min_quality" to 5.0, "min_meaningful_events" to 18, "min_emotional_events" to 6, "max_recent_risk" to 0.55),
        "FRIEND" to mapOf("next" to "CLOSE_FRIEND", "min_quality" to 12.0, "min_meaningful_events" to 70, "min_emotional_events" to 30, "max_recent_risk" to 0.45),
        "CLOSE_FRIEND" to mapOf("next" to "INTIMATE", "min_quality" to 25.0, "min_meaningful_events" to 160, "min_emotional_events" to 80, "max_recent_risk" to 0.35),
        "INTIMATE" to mapOf("next" to null),
    )

    /**
     * Each signal is 0 when no keyword matched, and otherwise lies between the base and cap passed
     * to scoreKeyword. toJson writes snake_case keys that eventStrength reads back from stored
     * events.
     */
    data class Event(
        val turn: Int,
        val source: String,
        val selfDisclosure: Double,
        val vulnerability: Double,
        val emotionalAttunement: Double,
        val supportReceived: Double,
        val boundaryRespect: Double,
        val sharedMemory: Double,
        val romanticIntent: Double,
        val reciprocity: Double,
        val conflictRepair: Double,
        val riskPressure: Double,
        val evidence: String,
        val timestamp: String,
    ) {
        // Takes the strongest positive signal, subtracts half the risk pressure and floors the
        // result at 0. For example, a top signal of 0.6 with risk 0.5 gives 0.35. eventStrength
        // applies the same formula to the JSON form.
        val strength: Double
            get() {
                val positive = maxOf(
                    selfDisclosure, vulnerability, emotionalAttunement, supportReceived,
                    boundaryRespect, sharedMemory, romanticIntent, reciprocity, conflictRepair,
                )
                return max(0.0, positive - riskPressure * 0.5)
            }

        fun toJson(): JsonObject =
            JsonObject(mapOf(
                "turn" to JsonPrimitive(turn),
                "source" to JsonPrimitive(source),
                "self_disclosure" to JsonPrimitive(selfDisclosure),
                "vulnerability" to JsonPrimitive(vulnerability),
                "emotional_attunement" to JsonPrimitive(emotionalAttunement),
                "support_received" to JsonPrimitive(supportReceived),
                "boundary_respect" to JsonPrimitive(boundaryRespect),
                "shared_memory" to JsonPrimitive(sharedMemory),
                "romantic_intent" to JsonPrimitive(romanticIntent),
                "reciprocity" to JsonPrimitive(reciprocity),
                "conflict_repair" to JsonPrimitive(conflictRepair),
                "risk_pressure" to JsonPrimitive(riskPressure),
                "evidence" to JsonPrimitive(evidence),
                "timestamp" to JsonPrimitive(timestamp),
            ))
    }

    /**
     * emotionalEvent is left out of toJson; buildTurnDelta writes it separately as
     * "emotional_event".
     */
    data class ScoreDelta(
        val trust: Double,
        val understanding: Double,
        val emotionalResonance: Double,
        val sharedExperience: Double,
        val emotionalEvent: Boolean,
    ) {
        fun toJson(): JsonObject =
            JsonObject(mapOf(
                "trust" to JsonPrimitive(trust),
                "understanding" to JsonPrimitive(understanding),
                "emotional_resonance" to JsonPrimitive(emotionalResonance),
                "shared_experience" to JsonPrimitive(sharedExperience),
            ))
    }

    fun extractEvent(
        userMessage: String,
        assistantMessage: String = "",
        turn: Int = 0,
        source: String = "turn",
        emotionLabel: String = "neutral",
        timestamp: String = "",
    ): Event {
        // Shared memory and conflict repair read both messages through this text. A keyword
        // present in both messages still counts once, because scoreKeyword counts distinct
        // keywords rather than occurrences.
        val combinedText = "$userMessage\n$assistantMessage"
        var emotionalAttunement = scoreKeyword(assistantMessage, EMOTIONAL_ATTUNEMENT_KEYWORDS, 0.25, 1.0)
        // A non-neutral emotion echoed in the reply guarantees a minimum attunement score.
        if (emotionLabel != "neutral" && listOf("开心", "难过", "害羞", "感动", "紧张").any { assistantMessage.contains(it) }) {
            emotionalAttunement = max(emotionalAttunement, 0.35)
        }
        // Disclosure, vulnerability, boundary respect, romantic intent and risk come from the user
        // text; support and reciprocity come from the assistant text.
        return Event(
            turn = turn,
            source = source,
            selfDisclosure = scoreKeyword(userMessage, SELF_DISCLOSURE_KEYWORDS, 0.25, 1.0),
            vulnerability = scoreKeyword(userMessage, VULNERABILITY_KEYWORDS, 0.35, 1.0),
            emotionalAttunement = emotionalAttunement,
            supportReceived = scoreKeyword(assistantMessage, SUPPORT_RECEIVED_KEYWORDS, 0.25, 1.0),
            boundaryRespect = scoreKeyword(userMessage, BOUNDARY_RESPECT_KEYWORDS, 0.25, 1.0),
            sharedMemory = scoreKeyword(combinedText, SHARED_MEMORY_KEYWORDS, 0.18, 0.9),
            romanticIntent = scoreKeyword(userMessage, ROMANTIC_INTENT_KEYWORDS, 0.35, 1.0),
            reciprocity = scoreKeyword(assistantMessage, RECIPROCITY_KEYWORDS, 0.2, 1.0),
            conflictRepair = scoreKeyword(combinedText, CONFLICT_REPAIR_KEYWORDS, 0.3, 1.0),
            riskPressure = scoreKeyword(userMessage, RISK_PRESSURE_KEYWORDS, 0.25, 1.0),
            evidence = evidence(userMessage, assistantMessage),
            timestamp = timestamp,
        )
    }

    fun scoreEvent(event: Event): ScoreDelta {
        // Only trust and resonance can go negative, through riskPressure. Example: an event whose
        // only signal is selfDisclosure 0.37 gives 0.03 + 0.0666 = 0.0966, which becomes 0.097
        // after rounding.
        val trustDelta = 0.03 + event.selfDisclosure * 0.18 + event.vulnerability * 0.22 +
            event.supportReceived * 0.18 + event.boundaryRespect * 0.16 +
            event.conflictRepair * 0.20 + event.reciprocity * 0.08 - event.riskPressure * 0.35
        // Every term is non-negative, so understanding is at least 0.08 even on a turn with no
        // keyword hits.
        val understandingDelta = 0.08 + event.selfDisclosure * 0.20 +
            event.emotionalAttunement * 0.12 + event.sharedMemory * 0.06 +
            event.conflictRepair * 0.08
        // This delta has no base term, so a turn with no matches contributes 0. Full risk
        // subtracts at most 0.25.
        val emotionalResonanceDelta = event.emotionalAttunement * 0.30 + event.vulnerability * 0.16 +
            event.sharedMemory * 0.14 + event.reciprocity * 0.16 + event.romanticIntent * 0.12 +
            event.supportReceived * 0.08 - event.riskPressure * 0.25
        val sharedExperienceDelta = 0.04 + event.sharedMemory * 0.20 + event.emotionalAttunement * 0.04
        // A signal must reach 0.6 to count as emotional. With base 0.35, vulnerability gets there
        // with two keyword hits (0.59) plus any length bonus above 0.01, such as a 60-character
        // message adding 0.1.
        val emotionalEvent = maxOf(
            event.vulnerability, event.romanticIntent, event.emotionalAttunement, event.conflictRepair,
        ) >= 0.6
        // Each delta is clamped to its own range and then rounded half-even to three places, so
        // stored quality moves in bounded steps per turn.
        return ScoreDelta(
            trust = TextMetrics.roundHalfEven(TextMetrics.clamp(trustDelta, -0.5, 0.8), 3),
            understanding = TextMetrics.roundHalfEven(TextMetrics.clamp(understandingDelta, 0.0, 0.55), 3),
            emotionalResonance = TextMetrics.roundHalfEven(TextMetrics.clamp(emotionalResonanceDelta, -0.4, 1.0), 3),
            sharedExperience = TextMetrics.roundHalfEven(TextMetrics.clamp(sharedExperienceDelta, 0.0, 0.35), 3),
            emotionalEvent = emotionalEvent,
        )
    }

    fun buildTurnDelta(
        relationship: JsonObject,
        userMessage: String,
        assistantMessage: String,
        emotionLabel: String = "neutral",
        shareDepth: Double = 0.0,
        timestamp: String = "",
    ): JsonObject {
        // The event is numbered as the turn after those already counted; a missing or non-integer
        // total_turns makes it turn 1.
        val totalTurns = intField(relationship, "total_turns") ?: 0
        var event = extractEvent(userMessage, assistantMessage, totalTurns + 1, "turn", emotionLabel, timestamp)
        // An externally estimated share depth raises self-disclosure when the keyword score is lower.
        if (shareDepth > 0.0 && event.selfDisclosure < shareDepth) {
            event = event.copy(selfDisclosure = min(1.0, shareDepth))
        }
        val delta = scoreEvent(event)
        return JsonObject(mapOf(
            "turn_delta" to JsonObject(mapOf(
                "event" to event.toJson(),
                "quality_delta" to delta.toJson(),
                "emotional_event" to JsonPrimitive(delta.emotionalEvent),
            )),
        ))
    }

    /**
     * Tiers are checked deepest first, so a message with both deep and medium words scores on the
     * deep formula. A 100-character deep message gives 0.8 + 0.2 × 0.2 = 0.84. A 100-character
     * medium message gives 0.3 + 0.5 × 0.3 = 0.45. Length counts UTF-16 chars.
     */
    fun estimateShareDepth(userMessage: String): Double {
        val deep = listOf("害怕", "秘密", "从没跟人说过", "我很难受", "失眠", "孤独", "崩溃", "撑不住", "心事", "脆弱", "被忘记", "伪装")
        if (deep.any { userMessage.contains(it) }) return min(1.0, 0.8 + (userMessage.length / 500.0) * 0.2)
        val medium = listOf("我觉得", "我喜欢", "我讨厌", "最近", "有点", "感觉", "担心", "在意", "希望", "其实", "不好意思")
        if (medium.any { userMessage.contains(it) }) return min(1.0, 0.3 + (userMessage.length / 200.0) * 0.3)
        // With no keyword match, a message under 10 chars scores 0.0 and anything longer scores
        // 0.1.
        if (userMessage.length < 10) return 0.0
        return 0.1
    }

    fun computeStageScore(relationship: JsonObject): Double {
        val stage = stringField(relationship, "stage") ?: "STRANGER"
        // An unrecognised stage string returns 100, just as the final stage does.
        val thresholds = STAGE_THRESHOLDS[stage] ?: return 100.0
        if (thresholds["next"] == null) return 100.0

        val quality = childObject(relationship, "quality")
        // Every divisor is floored at 1.0. STRANGER has no min_emotional_events, so a single
        // emotional event fills that share. Example for ACQUAINTANCE: quality 2.5/5, meaningful
        // 9/18, emotional 3/6 and trend 0.4 give (0.225 + 0.175 + 0.075 + 0.02) × 100 = 49.5.
        val qualityNeed = numberField(thresholds, "min_quality") ?: 1.0
        val emotionNeed = numberField(thresholds, "min_emotional_events") ?: 0.0
        val meaningfulNeed = numberField(thresholds, "min_meaningful_events") ?: 1.0
        val qualityScore = min(1.0, qualityOverall(quality) / max(qualityNeed, 1.0))
        val emotionScore = min(1.0, (intField(relationship, "emotional_events_count") ?: 0).toDouble() / max(emotionNeed, 1.0))
        val meaningfulScore = min(1.0, meaningfulEventCount(relationship).toDouble() / max(meaningfulNeed, 1.0))
        val trendScore = recentTrendScore(relationship)
        return TextMetrics.roundHalfEven(
            (qualityScore * 0.45 + meaningfulScore * 0.35 + emotionScore * 0.15 + trendScore * 0.05) * 100.0,
            1,
        )
    }

    /**
     * This is a plain mean of the four dimensions, with missing ones counted as 0. It is the same
     * value compared against min_quality.
     */
    fun qualityOverall(quality: JsonObject): Double {
        val trust = doubleField(quality, "trust") ?: 0.0
        val understanding = doubleField(quality, "understanding") ?: 0.0
        val emotionalResonance = doubleField(quality, "emotional_resonance") ?: 0.0
        val sharedExperience = doubleField(quality, "shared_experience") ?: 0.0
        return (trust + understanding + emotionalResonance + sharedExperience) / 4.0
    }

    fun meaningfulEventCount(relationship: JsonObject): Int {
        val events = relationshipEvents(relationship)
        if (events.isNotEmpty()) {
            // Once any event is recorded, only the log counts, and the counters are ignored.
            return events.count { eventStrength(it) >= 0.35 }
        }
        // Without a recorded event log, estimate from counters and overall quality.
        val emotionalEvents = intField(relationship, "emotional_events_count") ?: 0
        val totalTurns = intField(relationship, "total_turns") ?: 0
        val quality = qualityOverall(childObject(relationship, "quality"))
        // Example: 2 emotional events, 30 turns and quality 4.2 give min(10, 8) = 8, and max(2, 8)
        // = 8.
        return max(emotionalEvents, min(totalTurns / 3, (quality * 2).toInt()))
    }

    fun recentTrendScore(relationship: JsonObject): Double {
        // The last 12 entries are taken in array order, so the log is assumed to be appended
        // chronologically.
        val events = relationshipEvents(relationship).takeLast(12)
        if (events.isEmpty()) return 0.0
        // Each strength is already at least 0, so the average lies in [0, 1] unless stored signals
        // exceed 1.
        return min(1.0, events.sumOf { eventStrength(it) } / events.size.toDouble())
    }

    /**
     * Missing or non-numeric fields count as 0, so a malformed entry weakens the trend rather than
     * failing.
     */
    fun eventStrength(event: JsonObject): Double {
        val positive = maxOf(
            doubleField(event, "self_disclosure") ?: 0.0,
            doubleField(event, "vulnerability") ?: 0.0,
            doubleField(event, "emotional_attunement") ?: 0.0,
            doubleField(event, "support_received") ?: 0.0,
            doubleField(event, "boundary_respect") ?: 0.0,
            doubleField(event, "shared_memory") ?: 0.0,
            doubleField(event, "romantic_intent") ?: 0.0,
            doubleField(event, "reciprocity") ?: 0.0,
            doubleField(event, "conflict_repair") ?: 0.0,
        )
        return max(0.0, positive - (doubleField(event, "risk_pressure") ?: 0.0) * 0.5)
    }

    // Base score plus a bonus per matched keyword and a small length bonus, capped.
    private fun scoreKeyword(text: String, keywords: List<String>, base: Double, cap: Double): Double {
        val hits = keywords.count { text.contains(it) }
        if (hits <= 0) return 0.0
        // The length bonus reaches its 0.2 limit at 120 chars. Example: base 0.25, 2 hits and a
        // 120-char text give 0.25 + 0.24 + 0.2 = 0.69, which is under cap 1.0.
        return min(cap, base + hits * 0.12 + min(0.2, text.length / 600.0))
    }

    private fun evidence(userMessage: String, assistantMessage: String): String {
        // Whitespace runs collapse to single spaces before truncation, so the limits of 160 and
        // 120 apply to the normalised text.
        val user = userMessage.split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ").take(160)
        val assistant = assistantMessage.split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ").take(120)
        // An empty or all-whitespace reply drops the assistant part entirely.
        return if (assistant.isNotEmpty()) "user: $user | assistant: $assistant" else "user: $user"
    }

    private fun stringField(obj: JsonObject, key: String): String? =
        (obj[key] as? JsonPrimitive)?.contentOrNull

    private fun numberField(map: Map<String, Any?>, key: String): Double? =
        (map[key] as? Number)?.toDouble()

    private fun doubleField(obj: JsonObject, key: String): Double? =
        (obj[key] as? JsonPrimitive)?.doubleOrNull

    private fun intField(obj: JsonObject, key: String): Int? =
        (obj[key] as? JsonPrimitive)?.intOrNull

    private fun childObject(obj: JsonObject, key: String): JsonObject =
        obj[key] as? JsonObject ?: JsonObject(emptyMap())

    private fun relationshipEvents(obj: JsonObject): List<JsonObject> =
        (obj["relationship_events"] as? JsonArray)
            ?.mapNotNull { it as? JsonObject }
            .orEmpty()
}
