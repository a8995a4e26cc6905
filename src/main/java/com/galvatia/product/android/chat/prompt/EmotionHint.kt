/*
 * Builds the per-session emotion hint for the system prompt, and the updated emotion object
 * written back each turn. withNewEmotion appends to a capped trail. render reads current and
 * trail, collapses adjacent repeats via recentDistinctPath, and picks either a plain sentence or a
 * path sentence.
 */
package com.galvatia.product.android.chat.prompt

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * 会话级情绪，每轮写入。
 *
 * state JSON 形如：
 * `{ "current": "happy", "dominant": "happy", "trail": ["neutral","happy"], "history": [...] }`
 */
internal object EmotionHint {
    /** 12 个合法标签。 */
    val LABELS: Set<String> = setOf(
        "happy", "sad", "surprised", "angry", "neutral",
        "tender", "touched", "anxious", "nostalgic", "playful", "proud", "lonely",
    )

    const val NEUTRAL: String = "neutral"
    /**
     * Applied in withNewEmotion with takeLast, so a sixth append drops the oldest entry.
     */
    const val TRAIL_CAP: Int = 5

    /**
     * Neutral has no entry here; render returns before this lookup for it, and any other label
     * absent from this map also yields an empty string.
     */
    private val DESCRIPTORS: Map<String, String> = mapOf(
        "happy" to "愉快、轻快",
        "sad" to "低落、沉静",
        "surprised" to "惊讶、好奇",
        "angry" to "克制的不满",
        "tender" to "柔软、温暖",
        "touched" to "被触动",
        "anxious" to "不安、小心翼翼",
        "nostalgic" to "怀旧、念旧",
        "playful" to "调皮、轻松",
        "proud" to "欣慰、有底气",
        "lonely" to "孤独、安静",
    )

    /**
     * 渲染情绪行注入 system prompt。
     * - current=neutral / 空 / 无描述 → 返回空串 ""（= 不注入任何内容）
     * - 去重后路径 0-1 条 → 不带箭头：`（你当前的情绪基调：{descriptor}）`
     * - 去重后路径 ≥2 条 → 带去重轨迹 + 当前定格：
     *   `（你的情绪轨迹：{a} → {b} → {c}，当前定格在{descriptor}）`
     */
    fun render(emotion: JsonObject): String {
        val current = emotion.string("current") ?: return ""
        if (current == NEUTRAL) return ""
        val descriptor = DESCRIPTORS[current] ?: return ""

        // A missing or empty trail falls back to the current label alone, which gives the no-arrow
        // form.
        val trail = emotion.stringList("trail").ifEmpty { listOf(current) }
        // 渲染侧去重：去掉连续重复，取"最近 3 个不同情绪的时间序路径"
        val distinctRecent = recentDistinctPath(trail, 3)

        // Path entries are raw labels while the tail uses the descriptor; for example, trail [sad,
        // sad, happy] gives "sad → happy" and ends with the happy descriptor.
        return if (distinctRecent.size <= 1) {
            "（你当前的情绪基调：$descriptor）"
        } else {
            val path = distinctRecent.joinToString(" → ")
            "（你的情绪轨迹：$path，当前定格在$descriptor）"
        }
    }

    /**
     * 从 trail 末尾反向取流水，跳过连续重复项，收集 [limit] 个情绪（至少一个），再按时间正序返回。
     * 例：[neutral, happy, happy, neutral, neutral] → 末尾反向：neutral(保留), happy(保留), neutral(保留) → [neutral, happy, neutral]。
     */
    fun recentDistinctPath(trail: List<String>, limit: Int): List<String> {
        val kept = ArrayList<String>()
        var i = trail.size - 1
        while (i >= 0) {
            val label = trail[i]
            // Only adjacent repeats are skipped, so a label can appear twice in the path if
            // another label sits between them.
            if (kept.isEmpty() || kept.last() != label) {
                kept += label
                if (kept.size >= limit) break
            }
            i--
        }
        // An empty trail yields an empty list; collection ran newest-first, so reversing restores
        // time order.
        return kept.reversed()
    }

    /**
     * 构造「写回新结构」的情绪快照：
     * `current/dominant = current`；`trail/history` 追加、上限保留最近 [TRAIL_CAP] 条。
     * `trail` 用于渲染路径；`history` 与 `trail` 内容相同。
     */
    fun withNewEmotion(existing: JsonObject, current: String): JsonObject {
        // Without a trail, the previous current (or neutral) seeds it so the transition into the
        // new label is kept.
        val prevTrail = existing.stringList("trail").ifEmpty {
            listOf(existing.string("current") ?: NEUTRAL)
        }
        val newTrail = (prevTrail + current).takeLast(TRAIL_CAP)
        val merged = LinkedHashMap<String, JsonElement>(existing).apply {
            put("current", JsonPrimitive(current))
            put("dominant", JsonPrimitive(current))
            put("trail", JsonArray(newTrail.map { JsonPrimitive(it) }))
            put("history", JsonArray(newTrail.map { JsonPrimitive(it) }))
        }
        return JsonObject(merged)
    }

    /**
     * Non-primitive values and JSON null both read as null.
     */
    private fun JsonObject.string(key: String): String? = (get(key) as? JsonPrimitive)?.contentOrNull

    private fun JsonObject.stringList(key: String): List<String> {
        val arr = get(key) as? JsonArray ?: return emptyList()
        return arr.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
    }
}
