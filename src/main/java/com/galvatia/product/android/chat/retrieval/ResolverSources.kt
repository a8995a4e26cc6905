/*
 * Chooses which selected chunks become knowledge sources for an answer, keeping the caller's order
 * under a shared token budget. Each chunk's content is trimmed to a per-item token cap, wrapped in
 * the block that formatSourceBlock produces, and counted with TextMetrics. The running total
 * decides where selection stops. selectChunkIds returns only the ids, while selectSources also
 * builds KnowledgeSource entries and skips duplicates and blank content.
 */
package com.galvatia.product.android.chat.retrieval

import com.galvatia.product.android.chat.prompt.TextMetrics
import com.galvatia.product.android.chat.protocol.KnowledgeSource

object ResolverSources {
    const val SOURCE_TOKEN_LIMIT = 9000
    const val SOURCE_ITEM_TOKEN_LIMIT = 1800

    /**
     * Both selectors charge this whole block against the budget, not the bare content, so header
     * text counts too.
     */
    fun formatSourceBlock(
        moduleId: String,
        title: String,
        sourceFile: String,
        content: String
    ): String {
        return "[source:$moduleId | file:$sourceFile | title:$title]\n$content\n[/source]"
    }

    fun selectChunkIds(
        modules: Map<String, SkillModule>,
        selectedChunkIds: List<String>,
        budget: Int = SOURCE_TOKEN_LIMIT,
        perItemLimit: Int = SOURCE_ITEM_TOKEN_LIMIT
    ): List<String> {
        val ids = mutableListOf<String>()
        var used = 0
        for (moduleId in selectedChunkIds) {
            // Ids with no matching module are skipped silently.
            val module = modules[moduleId] ?: continue
            val content = module.content.trim()
            // Modules with blank content are kept in the result without costing any budget.
            if (content.isEmpty()) {
                ids += moduleId
                continue
            }
            val title = module.title.ifEmpty { moduleId }
            val file = module.sourceFile.ifEmpty { moduleId }
            val trimmed = TextMetrics.truncateTokens(content, perItemLimit)
            val tokens = TextMetrics.countTokens(formatSourceBlock(moduleId, title, file, trimmed))
            // The first accepted chunk is never refused, even if it alone exceeds the budget.
            // After that, an overflow ends the scan rather than moving on to a smaller chunk: with
            // 8,000 of 9,000 tokens used, a 1,500-token block stops selection.
            if (ids.isNotEmpty() && used + tokens > budget) {
                break
            }
            ids += moduleId
            used += tokens
        }
        return ids
    }

    fun selectSources(
        modules: Map<String, SkillModule>,
        selectedChunkIds: List<String>,
        budget: Int = SOURCE_TOKEN_LIMIT,
        perItemLimit: Int = SOURCE_ITEM_TOKEN_LIMIT
    ): List<KnowledgeSource> {
        val selected = mutableListOf<KnowledgeSource>()
        val usedIds = linkedSetOf<String>()
        var used = 0
        for (moduleId in selectedChunkIds) {
            // Empty ids and repeats are skipped, so each module appears at most once.
            if (moduleId.isEmpty() || usedIds.contains(moduleId)) continue
            val module = modules[moduleId] ?: continue
            val content = module.content.trim()
            if (content.isEmpty()) continue
            val title = module.title.ifEmpty { moduleId }
            val file = module.sourceFile.ifEmpty { moduleId }
            val trimmed = TextMetrics.truncateTokens(content, perItemLimit)
            val tokens = TextMetrics.countTokens(formatSourceBlock(moduleId, title, file, trimmed))
            if (selected.isNotEmpty() && used + tokens > budget) {
                break
            }
            usedIds += moduleId
            // The stored content is the truncated text, so each source matches what was counted
            // against the budget.
            selected += KnowledgeSource(
                moduleId,
                title,
                file,
                trimmed
            )
            used += tokens
        }
        return selected
    }
}
