/*
 * Turns a map of skill file names to raw text into SkillModule entries for retrieval. Files are
 * visited in sorted name order, and any file carrying a special marker is skipped. For the rest,
 * the leading comment markers are stripped and the keywords and always flag are read from the raw
 * text. Each body is then split by ModulePreprocessor.splitLargeModule, or kept whole when no
 * chunks come back.
 */
package com.galvatia.product.android.chat.retrieval

/** 注释标记常量 */
private const val MARKER_SKILL_CONTEXT = "<!-- skill_context -->"
private const val MARKER_EXAMPLES = "<!-- examples -->"
private const val MARKER_POST_HISTORY = "<!-- post_history_instructions -->"
private const val MARKER_SKIP_MODULE = "<!-- skip_module -->"
private const val MARKER_OPENING = "<!-- opening -->"

/**
 * 移除模块正文开头的注释标记（skill_context、examples 等）。
 */
private val LEADING_MARKERS = Regex("""^(?:\s*<!--[^>]*-->\s*\r?\n?)+""")

/** 从内容中提取关键词标记 <!-- keywords: a, b, c --> */
private val KEYWORDS_MARKER = Regex("""<!--\s*keywords:\s*(.+?)-->""", RegexOption.IGNORE_CASE)

/** 从内容中检测 <!-- always --> 标记 */
private val ALWAYS_MARKER = Regex("""<!--\s*always\s*-->""", RegexOption.IGNORE_CASE)

object SkillModuleLoader {
    /** 解析 keywords 标记，按逗号拆分并去掉空项。 */
    fun extractKeywords(raw: String): List<String> {
        // Only the first keywords marker counts, and its text runs up to the first "-->". For
        // example, "<!-- keywords: a, ,b -->" yields [a, b].
        val match = KEYWORDS_MARKER.find(raw) ?: return emptyList()
        return match.groupValues[1]
            .split(',')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
    }

    fun bodyOf(content: String): String {
        // Strips only the run of comment markers at the very start, with the whitespace and line
        // breaks around them, so "<!-- always -->\nText" becomes "Text". Markers further in stay.
        return LEADING_MARKERS.replaceFirst(content, "").trim()
    }

    /**
     * 按文件名排序加载模块；带特殊标记的文件不作为检索模块。
     * 大模块由 ModulePreprocessor 拆分为多个分块。
     */
    fun load(skillFiles: Map<String, String>): List<SkillModule> {
        val modules = mutableListOf<SkillModule>()
        // Sorting by key makes the output order independent of the map's own iteration order.
        for ((key, value) in skillFiles.toSortedMap()) {
            if (value.contains(MARKER_SKILL_CONTEXT) ||
                value.contains(MARKER_EXAMPLES) ||
                value.contains(MARKER_POST_HISTORY) ||
                value.contains(MARKER_SKIP_MODULE) ||
                value.contains(MARKER_OPENING)
            ) {
                continue
            }
            val body = bodyOf(value)
            // A file holding nothing but markers and whitespace produces no module.
            if (body.isEmpty()) continue
            val keywords = extractKeywords(value)
            // Keywords and the always flag are read from the full raw text, so a marker anywhere
            // in the file counts.
            val always = ALWAYS_MARKER.containsMatchIn(value)
            val chunks = ModulePreprocessor.splitLargeModule(key, body, keywords, always)
            if (chunks.isNotEmpty()) {
                modules.addAll(chunks)
                continue
            }
            // With no chunks, the whole body becomes one module whose id and sourceFile are both
            // the file name.
            modules.add(
                SkillModule(
                    id = key,
                    content = body,
                    keywords = keywords,
                    always = always,
                    sourceFile = key,
                )
            )
        }
        return modules
    }
}
