/*
 * Builds the Chinese user-profile text block for the prompt from a profile object, a notes array
 * and a relationship object. The three profile lists are trimmed through rankByRelevance, which
 * orders them by embedding cosine similarity when both a query and an embedder are given, and
 * otherwise keeps the newest entries. Notes are always cut to the newest few. The private
 * JsonObject helpers read keys leniently, so absent keys or wrongly shaped values drop their line
 * instead of throwing.
 */
package com.galvatia.product.android.chat.prompt

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

object CoreMemoryRenderer {
    /**
     * These caps reach take and takeLast as topN, so a list shorter than its cap is kept whole.
     */
    private const val MAX_FACTS = 15
    private const val MAX_PREFERENCES = 8
    private const val MAX_DISLIKES = 5
    private const val MAX_NOTES = 5

    /**
     * rankByRelevance sends the query first, followed by the items, and reads the vectors by
     * position, so the output must keep the input order.
     */
    interface Embedder {
        /** Returns one vector per input text. */
        fun embed(texts: List<String>): List<FloatArray>
    }

    /**
     * Renders the "关于你的用户" block. With a non-empty [userQuery] and an [embedder],
     * known_facts / preferences / dislikes are ranked by similarity to the query (top-N);
     * otherwise the last N entries are kept.
     */
    fun render(
        profile: JsonObject,
        notes: JsonArray,
        relationship: JsonObject,
        userQuery: String = "",
        embedder: Embedder? = null,
    ): String {
        val lines = mutableListOf<String>()
        lines.add("【关于你的用户】")

        val name = profile.string("name")
        if (!name.isNullOrEmpty()) {
            lines.add("- 名字：$name")
        }

        val facts = profile.stringList("known_facts")
        if (facts.isNotEmpty()) {
            lines.add("- 已知信息：" + rankByRelevance(facts, userQuery, MAX_FACTS, embedder).joinToString(" | "))
        }

        val preferences = profile.stringList("preferences")
        if (preferences.isNotEmpty()) {
            lines.add("- 喜好：" + rankByRelevance(preferences, userQuery, MAX_PREFERENCES, embedder).joinToString(" | "))
        }

        val dislikes = profile.stringList("dislikes")
        if (dislikes.isNotEmpty()) {
            lines.add("- 不喜欢：" + rankByRelevance(dislikes, userQuery, MAX_DISLIKES, embedder).joinToString(" | "))
        }

        lines.add("\n【关系状态】")
        val totalTurns = relationship.intOrNull("total_turns")
        // A missing or non-numeric total_turns prints 0 rather than dropping the line.
        lines.add("- 对话次数：${totalTurns ?: 0}")

        // Array elements that are objects or arrays are skipped, and so are JSON nulls, because
        // contentOrNull is null for JsonNull.
        val noteStrings = notes.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
        if (noteStrings.isNotEmpty()) {
            lines.add("\n【特别备注】")
            noteStrings.takeLast(MAX_NOTES).forEach { note ->
                lines.add("- $note")
            }
        }

        return lines.joinToString("\n")
    }

    /**
     * Returns the [topN] items most similar to [query], most similar first
     * (ties: later items first). An empty query, a missing embedder, or a failed
     * or mismatched embedding falls back to takeLast(topN).
     */
    fun rankByRelevance(
        items: List<String>,
        query: String,
        topN: Int,
        embedder: Embedder? = null,
    ): List<String> {
        if (items.isEmpty()) return items
        if (query.isEmpty() || embedder == null) return items.takeLast(topN)
        val vecs = try {
            embedder.embed(listOf(query) + items)
        } catch (_: Exception) {
            null
        }
        // This size check protects the positional indexing below: with 3 items, any result other
        // than 4 vectors falls back to the newest entries.
        if (vecs == null || vecs.size != items.size + 1) {
            return items.takeLast(topN)
        }
        val queryVec = vecs[0]
        val sims = vecs.drop(1).map { TextMetrics.cosineSimilarity(queryVec, it) }
        // Sorting indices rather than strings keeps duplicate items distinct. For example, sims
        // [0.9, 0.5, 0.9] give the order 2, 0, 1, because ties prefer the later index.
        val ranked = items.indices.sortedWith(
            compareByDescending<Int> { sims[it] }.thenByDescending { it },
        )
        return ranked.take(topN).map { items[it] }
    }

    private fun JsonObject.string(key: String): String? {
        val element = this[key] ?: return null
        return (element as? JsonPrimitive)?.contentOrNull
    }

    private fun JsonObject.stringList(key: String): List<String> {
        val element = this[key] ?: return emptyList()
        return when (element) {
            is JsonArray -> element.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
            is JsonPrimitive -> element.contentOrNull?.let { listOf(it) } ?: emptyList()
            else -> emptyList()
        }
    }

    private fun JsonObject.intOrNull(key: String): Int? {
        val element = this[key] ?: return null
        return if (element is JsonPrimitive) {
            // The value is parsed from its content text, so both 12 and "12" give 12, while 12.5
            // gives null.
            element.contentOrNull?.toIntOrNull()
        } else {
            null
        }
    }
}
