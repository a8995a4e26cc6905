/*
 * Turns a relationship JSON object into Chinese prompt text that describes the character's
 * standing with the user. render reads nested sections through lenient helpers that return empty
 * objects, empty lists or null instead of failing, so a missing section is skipped. dynamicsBlock
 * sums up the quality scores and the phrases from recentTrends, and those phrases pick the
 * response tendency by keyword. Each free-text field is clipped to its own limit before it is
 * added.
 */
package com.galvatia.product.android.chat.prompt

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull

/** Renders a relationship JSON object into prompt text for the character. */
object RelationshipRenderer {

    /**
     * Limits that clip passes to TextMetrics.truncateTokens; a field not listed here gets 1000.
     */
    private val FIELD_LIMITS = mapOf(
        "overall_feel" to 1200, "core_trait" to 80, "what_they_need" to 240,
        "inside_joke" to 120, "milestone" to 180, "what_worries_me" to 240,
        "behavioral_adjustment" to 140, "narrative" to 600
    )

    private val STAGE_DESCRIPTIONS = mapOf(
        "STRANGER" to "刚认识",
        "ACQUAINTANCE" to "相识中",
        "FRIEND" to "已经是朋友",
        "CLOSE_FRIEND" to "亲密的朋友",
        "INTIMATE" to "灵魂层面的连接"
    )

    /**
     * Thresholds are checked from highest to lowest and the first match wins, so 20 lands in the
     * 18 band and anything below 3, negatives included, gets the lowest band.
     */
    fun qualityBand(value: Double): String = when {
        value >= 35 -> "很深"
        value >= 18 -> "明显"
        value >= 8 -> "稳定建立中"
        value >= 3 -> "刚开始建立"
        else -> "很浅"
    }

    fun render(relationship: JsonObject): String {
        val impression = relationship.child("impression")
        val personalityModel = impression.child("personality_model")
        val sharedWorld = impression.child("shared_world")
        val characterFeelings = impression.child("character_feelings")
        val lines = mutableListOf<String>()

        // A missing stage becomes STRANGER and a missing score becomes 0. An unknown stage name
        // falls back to the same wording as ACQUAINTANCE.
        val stage = relationship.string("stage") ?: "STRANGER"
        val stageScore = relationship.double("stage_score") ?: 0.0
        lines += "【你和他/她的关系】${STAGE_DESCRIPTIONS[stage] ?: "相识中"}（进度 ${TextMetrics.formatFixed(stageScore, 0)}%）"
        lines += "\n${dynamicsBlock(relationship)}"

        // Null and empty strings are both skipped, so a header appears only when it has content.
        impression.string("overall_feel").takeIf { !it.isNullOrEmpty() }?.let {
            lines += "\n【你内心对他/她的感受】\n${clip(it, "overall_feel")}"
        }

        val coreTraits = personalityModel.stringList("core_traits")
        if (coreTraits.isNotEmpty()) {
            lines += "\n【你对他/她的认知】"
            lines += "- 核心特质：${clipItems(coreTraits, "core_trait", 3).joinToString(" | ")}"
            // what_they_need is shown only when core_traits is non-empty, because it sits under
            // that header.
            personalityModel.string("what_they_need").takeIf { !it.isNullOrEmpty() }?.let {
                lines += "- 你觉得他/她内心真正需要：${clip(it, "what_they_need")}"
            }
        }

        val insideJokes = sharedWorld.stringList("inside_jokes")
        if (insideJokes.isNotEmpty()) {
            lines += "\n【只有你们懂的】${clipItems(insideJokes, "inside_joke", 3).joinToString(" / ")}"
        }

        val milestones = sharedWorld.stringList("milestone_moments")
        if (milestones.isNotEmpty()) {
            lines += "\n【重要节点】"
            // Only the last three entries of the list are kept.
            clipItems(milestones.takeLast(3), "milestone", 3).forEach { lines += "- $it" }
        }

        characterFeelings.string("what_worries_me").takeIf { !it.isNullOrEmpty() }?.let {
            lines += "\n【你担心的】${clip(it, "what_worries_me")}"
        }

        val adjustments = impression.stringList("behavioral_adjustments")
        if (adjustments.isNotEmpty()) {
            lines += "\n【你现在和他/她相处的方式】"
            clipItems(adjustments, "behavioral_adjustment", 3).forEach { lines += "- $it" }
        }

        relationship.string("narrative").takeIf { !it.isNullOrEmpty() }?.let {
            lines += "\n【你内心的独白｜不要直接说出来这句话，让它在你的态度里自然流露】"
            lines += clip(it, "narrative")
        }

        return lines.joinToString("\n")
    }

    fun dynamicsBlock(relationship: JsonObject): String {
        val quality = relationship.child("quality")
        val trends = recentTrends(relationship)
        val sharedExperience = quality.double("shared_experience") ?: 0.0
        // The check order sets priority. The keywords match phrases built by recentTrends, so a
        // pressure risk beats romance, romance beats vulnerability or disclosure, and
        // shared_experience counts only when no keyword matches.
        val responseTendency = when {
            trends.any { it.contains("压迫") } -> "优先安抚和尊重边界，不要推进关系。"
            trends.any { it.contains("恋爱") || it.contains("暧昧") } -> "可以更认真、更柔软地回应靠近，但仍保持慢慢来的节奏。"
            trends.any { it.contains("脆弱") || it.contains("袒露") } -> "回应时要先接住情绪，再轻轻给出陪伴感。"
            sharedExperience >= 8 -> "可以自然提起你们的小默契，让陪伴感更稳定。"
            else -> "保持自然，不要突然过度亲密。"
        }

        val lines = mutableListOf<String>()
        lines += "【你们当前的关系动态】"
        val trust = quality.double("trust") ?: 0.0
        val emotionalResonance = quality.double("emotional_resonance") ?: 0.0
        lines += "- 信任感：${qualityBand(trust)}；情绪共鸣：${qualityBand(emotionalResonance)}；共同经历：${qualityBand(sharedExperience)}。"
        lines += if (trends.isNotEmpty()) {
            "- 最近趋势：${trends.joinToString("；")}。"
        } else {
            "- 最近趋势：还没有足够明确的关系事件，按当前阶段谨慎回应。"
        }
        lines += "- 回应倾向：$responseTendency"
        return lines.joinToString("\n")
    }

    fun recentTrends(relationship: JsonObject): List<String> {
        // Only the last 12 events are averaged, and a missing or non-numeric key counts as 0. For
        // example, risk_pressure values 0.3, 0.3 and 0 average 0.2, which meets the risk
        // threshold.
        val events = relationship.objectArray("relationship_events").takeLast(12)
        if (events.isEmpty()) return emptyList()
        val trends = mutableListOf<String>()
        val risks = mutableListOf<String>()
        val feelings = mutableListOf<String>()
        fun average(key: String) = if (events.isEmpty()) 0.0 else events.sumOf { it.double(key) ?: 0.0 } / events.size

        if (average("risk_pressure") >= 0.2) risks += "最近有压迫或越界风险，需要放慢节奏"
        if (average("romantic_intent") >= 0.25) trends += "用户有暧昧或恋爱方向的表达"
        if (average("self_disclosure") >= 0.35) trends += "用户最近有明显自我袒露"
        if (average("vulnerability") >= 0.25) feelings += "用户暴露了不安或脆弱，需要被认真接住"
        if (average("emotional_attunement") >= 0.35) feelings += "你们之间的情绪回应正在变得顺畅"
        if (average("boundary_respect") >= 0.3) feelings += "关系里反复出现尊重边界、慢慢靠近的信号"
        if (average("shared_memory") >= 0.35) feelings += "你们已经积累了一些共同意象和小默契"
        // Risks come first, then trends, then feelings, and only four phrases are kept, so later
        // feelings drop out when many thresholds pass.
        return (risks + trends + feelings).take(4)
    }

    private fun clip(text: String, field: String) = TextMetrics.truncateTokens(text, FIELD_LIMITS[field] ?: 1000)

    /**
     * Items are cut to the limit before empties are removed, so an empty entry lowers the shown
     * count instead of letting a later item in.
     */
    private fun clipItems(items: List<String>, field: String, limit: Int): List<String> =
        items.take(limit).filter { it.isNotEmpty() }.map { clip(it, field) }

    /**
     * Missing keys, non-primitive values and JSON null all give null.
     */
    private fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

    private fun JsonObject.double(key: String): Double? = (this[key] as? JsonPrimitive)?.doubleOrNull

    /**
     * A missing or non-object value becomes an empty object, so child lookups chain without null
     * checks.
     */
    private fun JsonObject.child(key: String): JsonObject = this[key] as? JsonObject ?: JsonObject(emptyMap())

    private fun JsonObject.objectArray(key: String): List<JsonObject> =
        (this[key] as? JsonArray)?.filterIsInstance<JsonObject>() ?: emptyList()

    /**
     * Non-primitive elements and JSON nulls are dropped from the list.
     */
    private fun JsonObject.stringList(key: String): List<String> =
        (this[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: emptyList()
}
