/*
 * Builds the text that asks a model to pick knowledge modules. Each candidate SkillModule is
 * squeezed into one pipe-separated line, and the lines are packed into a manifest capped at
 * MANIFEST_TOKEN_LIMIT tokens. selectionContext then wraps that manifest with the character name,
 * the rewritten query and the brief as JSON, under fixed section headings. Token counting and
 * truncation go through TextMetrics, so every limit here is in its token units. Module order is
 * kept, so callers who want the most relevant modules to survive the cap must pass them first.
 */
package com.galvatia.product.android.chat.retrieval

import com.galvatia.product.android.chat.prompt.TextMetrics
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

object ModuleManifest {
    const val MANIFEST_TOKEN_LIMIT = 7000
    const val SUMMARY_TOKEN_LIMIT = 80
    const val KEYWORD_LIMIT = 10
    const val OMITTED_LINE = "- （模块清单过长，已优先展示本轮高相关模块；未列出模块省略。）"

    /**
     * Optional retrieval brief. toJson always emits all five keys in a fixed insertion order, with
     * null text fields written as empty strings and lists written as JSON arrays.
     */
    data class RetrievalBriefLike(
        val intent: String? = null,
        val answerShape: String? = null,
        val subjects: List<String> = emptyList(),
        val links: List<String> = emptyList(),
        val mustDistinguish: List<String> = emptyList()
    ) {
        fun toJson(): JsonObject {
            return JsonObject(
                linkedMapOf(
                    "intent" to JsonPrimitive(intent.orEmpty()),
                    "answer_shape" to JsonPrimitive(answerShape.orEmpty()),
                    "subjects" to JsonArray(subjects.map(::JsonPrimitive)),
                    "links" to JsonArray(links.map(::JsonPrimitive)),
                    "must_distinguish" to JsonArray(mustDistinguish.map(::JsonPrimitive))
                )
            )
        }
    }

    /**
     * Collapses every whitespace run to a single space and trims before truncating to limit tokens
     * with an ellipsis, so "  a\n\n b " becomes "a b". Null or blank input yields an empty string
     * rather than a lone ellipsis.
     */
    fun compactValue(value: String?, limit: Int): String {
        val source = value.orEmpty().replace(Regex("\\s+"), " ").trim()
        if (source.isEmpty()) {
            return ""
        }
        return TextMetrics.truncateTokens(source, limit, "…")
    }

    /**
     * Builds one manifest line per module. The id and file always appear; the other fields appear
     * only when non-empty after compaction, in a fixed order that ends with the chunk position.
     */
    fun line(module: SkillModule): String {
        // The file falls back to the id when sourceFile is empty.
        val file = compactValue(module.sourceFile.ifEmpty { module.id }, 24)
        val title = compactValue(module.title, 30)
        val context = compactValue(module.contextTitle, 40)
        val keywords = compactValue(module.keywords.take(KEYWORD_LIMIT).joinToString("、"), 60)
        // Falls back to the content when the compacted summary is empty.
        val summary = compactValue(module.summary, SUMMARY_TOKEN_LIMIT)
            .ifEmpty { compactValue(module.content, SUMMARY_TOKEN_LIMIT) }
        // The position appears only when both chunkIndex and chunkCount are set, for example " |
        // pos:2/5".
        val position = if (module.chunkIndex != null && module.chunkCount != null) {
            " | pos:${module.chunkIndex}/${module.chunkCount}"
        } else {
            ""
        }
        return buildString {
            append("- ")
            append("id:${module.id} | file:$file")
            if (title.isNotEmpty()) append(" | title:$title")
            if (context.isNotEmpty()) append(" | context:$context")
            if (keywords.isNotEmpty()) append(" | keywords:$keywords")
            // A list chunk with a positive item count shows "list:N items"; a null or non-positive
            // count shows "list:yes".
            if (module.isListChunk) {
                val count = module.listItemCount
                append(if (count != null && count > 0) " | list:$count items" else " | list:yes")
            }
            if (summary.isNotEmpty()) append(" | summary:$summary")
            append(position)
        }
    }

    /**
     * Adds lines greedily while the joined manifest stays within MANIFEST_TOKEN_LIMIT. The first
     * line that would exceed it stops the scan, so later, possibly shorter, modules are never
     * tried.
     */
    fun buildManifest(modules: List<SkillModule>): String {
        if (modules.isEmpty()) return "（无候选资料模块）"
        val lines = mutableListOf<String>()
        for (module in modules) {
            val next = (lines + line(module)).joinToString("\n")
            if (TextMetrics.countTokens(next) > MANIFEST_TOKEN_LIMIT) {
                // Drop trailing lines until the omission marker fits within the limit.
                while (
                    lines.isNotEmpty() &&
                    TextMetrics.countTokens((lines + OMITTED_LINE).joinToString("\n")) > MANIFEST_TOKEN_LIMIT
                ) {
                    lines.removeAt(lines.lastIndex)
                }
                // If the very first module's line overflows, lines is still empty here, so the
                // manifest consists of the marker alone.
                lines += OMITTED_LINE
                break
            }
            lines += line(module)
        }
        return lines.joinToString("\n").ifEmpty { "（无候选资料模块）" }
    }

    /**
     * Joins the refined query, the non-empty intent and answer shape, then every subject, link and
     * must-distinguish entry, one per line. List entries are added even when they are empty
     * strings.
     */
    fun briefToQueryText(refinedQuery: String, brief: RetrievalBriefLike?): String {
        val parts = mutableListOf(refinedQuery)
        if (brief != null) {
            brief.intent?.takeIf { it.isNotEmpty() }?.let(parts::add)
            brief.answerShape?.takeIf { it.isNotEmpty() }?.let(parts::add)
            parts += brief.subjects
            parts += brief.links
            parts += brief.mustDistinguish
        }
        return parts.joinToString("\n")
    }

    fun selectionContext(
        characterName: String,
        refinedQuery: String,
        brief: RetrievalBriefLike?,
        modules: List<SkillModule>
    ): String {
        // A null brief is rendered as "{}", so the summary section is never blank.
        val briefText = brief?.toJson()?.toString() ?: "{}"
        // Sections are written in a fixed order with the manifest first. The closing reminder uses
        // append rather than appendLine, so the text has no trailing newline.
        return buildString {
            appendLine("## 候选资料模块清单")
            appendLine(buildManifest(modules))
            appendLine("## 角色名")
            appendLine(characterName)
            appendLine("## 检索改写问题")
            appendLine(refinedQuery)
            appendLine("## 检索需求摘要")
            appendLine(briefText)
            appendLine("## 输出提醒")
            append("请根据检索问题、检索需求摘要和候选资料模块清单，只输出严格 JSON。")
        }
    }

    private fun field(obj: JsonObject, name: String): String? =
        (obj[name] as? JsonPrimitive)?.contentOrNull
}
