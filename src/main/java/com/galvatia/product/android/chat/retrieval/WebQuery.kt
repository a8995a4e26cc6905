/*
 * Builds a short web search query from a brief's subjects or from the refined query text, and
 * appends the year when the text looks time-sensitive.
 */
package com.galvatia.product.android.chat.retrieval

/**
 * 构建网络检索查询。
 */
object WebQuery {
    /** 时效性触发词：包含这些词时附加当前年份 */
    private val TIME_SENSITIVE_WORDS = listOf("最新", "现在", "今天", "最近", "新闻", "刚刚", "本周", "今年")

    /**
     * 构建网络检索查询。
     *
     * 规则：
     * 1. 有实体时使用前 3 个实体的拼接
     * 2. 否则使用精炼后的查询前 30 字
     * 3. 包含时效性词时附加当前年份
     *
     * @param refinedQuery 精炼后的检索查询
     * @param brief 检索意图简报（可为 null）
     * @param year 当前年份
     */
    fun build(refinedQuery: String, brief: ModuleManifest.RetrievalBriefLike?, year: String): String {
        val subjects = brief?.subjects
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            .orEmpty()

        var query = if (subjects.isNotEmpty()) {
            subjects.take(3).joinToString(" ")
        } else {
            // Without usable subjects, the trimmed query is cut to its first 30 characters.
            refinedQuery.trim().take(30)
        }

        // This checks the full refinedQuery, so a trigger word past character 30 still adds the
        // year.
        if (TIME_SENSITIVE_WORDS.any { refinedQuery.contains(it) }) {
            query = "$query $year"
        }

        return query.trim()
    }
}
