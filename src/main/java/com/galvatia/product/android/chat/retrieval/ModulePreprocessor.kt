package com.galvatia.product.android.chat.retrieval

import com.galvatia.product.android.chat.prompt.TextMetrics

/**
 * Splits oversized skill bodies into retrievable chunks and derives
 * keyword lists from headings and content.
 */
object ModulePreprocessor {
    const val LARGE_MODULE_THRESHOLD = 3_000
    const val CHUNK_TARGET_TOKENS = 1_200
    const val CHUNK_MAX_TOKENS = 1_800
    const val MODULE_SUMMARY_TOKEN_LIMIT = 60

    fun splitLargeModule(
        sourceName: String,
        content: String,
        keywords: List<String> = emptyList(),
        always: Boolean = false,
    ): List<SkillModule> {
        if (TextMetrics.countTokens(content) <= LARGE_MODULE_THRESHOLD) return emptyList()

        val normalized = normalizeChineseChapters(content)
        val sections = splitOnHeaders(normalized)
        val chunks = sections.flatMap { section ->
            val sectionText = section.text.trim()
            if (sectionText.isEmpty()) {
                emptyList()
            } else if (TextMetrics.countTokens(sectionText) <= CHUNK_MAX_TOKENS) {
                listOf(Doc(sectionText, section.headerPath))
            } else {
                splitRecursively(sectionText, CHUNK_MAX_TOKENS).map { chunk -> Doc(chunk, section.headerPath) }
            }
        }

        val totalChunks = chunks.size
        return chunks.mapIndexed { index, chunk ->
            val chunkIndex = index + 1
            val title = chunk.headerPath.lastOrNull() ?: "overview"
            val contextTitle = chunk.headerPath.dropLast(1).joinToString(" / ")
            val contextKeywords = keywordsFromContextTitles(chunk.headerPath.dropLast(1))
            SkillModule(
                id = moduleChunkName(sourceName, chunkIndex, title),
                content = chunk.text,
                keywords = mergeKeywords(
                    keywords,
                    keywordsFromTitle(title),
                    contextKeywords,
                    keywordsFromContent(chunk.text),
                    keywordsFromListItems(chunk.text),
                ),
                always = always,
                title = title,
                contextTitle = contextTitle,
                summary = summaryFromChunk(title, chunk.text, contextTitle),
                sourceFile = sourceName,
                chunkIndex = chunkIndex,
                chunkCount = totalChunks,
                isListChunk = isListChunk(chunk.text, chunk.headerPath),
                listItemCount = listItemCount(chunk.text),
            )
        }
    }

    fun normalizeChineseChapters(content: String): String {
        return content.replace(CHINESE_CHAPTER) { match ->
            val heading = match.groupValues[2].trim()
            if (heading.isEmpty()) match.value else "## $heading"
        }
    }

    private fun splitOnHeaders(content: String): List<Doc> {
        val docs = mutableListOf<Doc>()
        val headerStack = mutableListOf<String>()
        val buffer = StringBuilder()

        fun flush() {
            if (buffer.isBlank()) return
            docs.add(Doc(buffer.toString(), headerStack.toList()))
            buffer.clear()
        }

        content.split(*charArrayOf()).forEach { line ->
            val match = HEADER_LINE.find(line)
            if (match != null) {
                flush()
                val depth = match.groupValues[1].length
                val title = match.groupValues[2].trim()
                // Keep the stack depth equal to the heading level, padding skipped levels.
                while (headerStack.size >= depth) headerStack.removeAt(headerStack.lastIndex)
                while (headerStack.size < depth - 1) headerStack.add("")
                headerStack.add(title)
                buffer.append(line).append('\n')
            } else {
                buffer.append(line).append('\n')
            }
        }
        flush()
        return docs
    }

    private fun splitRecursively(text: String, limit: Int): List<String> {
        val seps = listOf("\n\n", "\n", "", "", "", "", " ", "")
        return splitWith(text, seps, limit)
    }

    private fun splitWith(text: String, seps: List<String>, limit: Int): List<String> {
        if (TextMetrics.countTokens(text) <= limit) return listOf(text)
        if (seps.isEmpty()) return listOf(text.take(maxChars(text, limit)))
        val sep = seps.first()
        val pieces = if (sep.isEmpty()) text.map { it.toString() } else text.split(sep)
        val out = mutableListOf<String>()
        var buffer = StringBuilder()
        pieces.forEach { piece ->
            val candidate = if (buffer.isEmpty()) piece else "${buffer}${sep}${piece}"
            if (TextMetrics.countTokens(candidate) <= limit) {
                buffer = StringBuilder(candidate)
                return@forEach
            }
            if (buffer.isNotEmpty()) {
                out.add(buffer.toString())
                buffer = StringBuilder()
            }
            if (TextMetrics.countTokens(piece) > limit) {
                out.addAll(splitWith(piece, seps.drop(1), limit))
            } else {
                buffer = StringBuilder(piece)
            }
        }
        if (buffer.isNotEmpty()) out.add(buffer.toString())
        return out.filter { it.isNotBlank() }
    }

    private fun maxChars(text: String, limit: Int): Int {
        val ratio = limit.toDouble() / TextMetrics.countTokens(text).coerceAtLeast(1)
        val estimated = (text.length * ratio).toInt()
        return estimated.coerceAtLeast(1)
    }

    fun moduleChunkName(sourceName: String, index: Int, title: String): String {
        val safeTitle = slugify(title)
        return "$sourceName#${index.toString().padStart(2, '0')}-$safeTitle"
    }

    private fun slugify(title: String): String {
        return title.trim()
            .replace(Regex(""), "-")
            .replace(Regex(""), "")
            .take(40)
            .ifEmpty { "section" }
    }

    fun keywordsFromTitle(title: String): List<String> {
        return KEYWORD_SPLIT.split(title)
            .map { it.trim() }
            .filter { it.length >= 2 }
            .take(8)
    }

    fun keywordsFromContextTitles(contextTitles: List<String>): List<String> {
        val out = mutableListOf<String>()
        contextTitles.forEach { title ->
            keywordsFromTitle(title).forEach { keyword -> appendKeyword(out, keyword) }
        }
        return out.take(16)
    }

    fun keywordsFromContent(content: String): List<String> {
        val out = mutableListOf<String>()
        val stripped = content.replace(Regex(""), " ")

        listOf(ALIAS_COMMA, ALIAS_PAREN).forEach { pattern ->
            pattern.findAll(stripped).forEach { match ->
                match.groupValues.drop(1).forEach { alias -> appendKeyword(out, alias) }
            }
        }

        SUB_HEADING.findAll(content).forEach { match ->
            match.groupValues[1]
                .split(KEYWORD_SPLIT)
                .filter { it.length in 2..12 }
                .forEach { appendKeyword(out, it) }
        }

        QUOTE_PATTERNS.forEach { pattern ->
            pattern.findAll(stripped).forEach { match ->
                appendKeyword(out, match.groupValues[1])
            }
        }

        if (out.size < 16) {
            val frequencies = linkedMapOf<String, Int>()
            HAN_RUN.findAll(stripped).forEach { match ->
                frequencies[match.value] = (frequencies[match.value] ?: 0) + 1
            }
            // Most frequent runs first; only runs seen at least twice count.
            for ((word, count) in frequencies.entries.sortedByDescending { it.value }) {
                if (count < 2) break
                appendKeyword(out, word)
                if (out.size >= 24) break
            }
        }

        return out.take(24)
    }

    fun keywordsFromListItems(content: String): List<String> {
        val out = mutableListOf<String>()

        content.split(*charArrayOf()).forEach { line ->
            val match = NUMBERED_ITEM.find(line) ?: return@forEach
            val body = match.groupValues[1].trim()
            val headAndTail = when {
                body.contains("") -> body.split("", limit = 2)
                body.contains(":") -> body.split(":", limit = 2)
                else -> listOf(body, "")
            }
            val head = headAndTail[0]
            val tail = headAndTail.getOrElse(1) { "" }

            appendItemKeywords(out, head)
            Regex("").findAll(body).forEach { alias ->
                appendItemKeywords(out, alias.groupValues[1])
            }
            if (tail.isNotEmpty()) {
                appendItemKeywords(out, tail.split(Regex(""), limit = 2).first())
            }
        }

        return out.take(24)
    }

    private fun appendItemKeywords(out: MutableList<String>, rawValue: String) {
        val value = rawValue
            .replace(Regex(""), " ")
            .trim()
        if (value.isEmpty()) return
        appendKeyword(out, value)
        Regex("").split(value).forEach { appendKeyword(out, it) }
    }

    fun appendKeyword(keywords: MutableList<String>, rawValue: String) {
        val candidate = rawValue
            .trim { it in "" }
            .replace(TRAILING_NOUN, "")
        if (candidate.length >= 2 && candidate !in keywords) keywords.add(candidate)
    }

    fun mergeKeywords(vararg groups: List<String>): List<String> {
        val out = mutableListOf<String>()
        groups.forEach { group -> group.forEach { keyword -> appendKeyword(out, keyword) } }
        return out.take(32)
    }

    fun summaryFromChunk(title: String, chunkText: String, contextTitle: String = ""): String {
        val body = chunkText
            .replace(Regex(""), " ")
            .trim()
            .replace(Regex(""), "")
        val scope = contextTitle.ifEmpty { title }
        return TextMetrics.truncateTokens(scope + "" + body, MODULE_SUMMARY_TOKEN_LIMIT)
    }

    fun listItemCount(text: String): Int {
        return LIST_ITEM_NUMBER.findAll(text).count()
    }

    fun isListChunk(text: String, contextTitles: List<String>): Boolean {
        if (listItemCount(text) >= 4) return true
        val joinedContext = contextTitles.joinToString(" ")
        return joinedContext.isNotEmpty() && joinedContext.endsWith(":") ||
            joinedContext.endsWith("")
    }

    private data class Doc(val text: String, val headerPath: List<String>)

    private val HEADER_LINE = Regex("")
    private val SUB_HEADING = Regex("", RegexOption.MULTILINE)
    private val CHINESE_CHAPTER = Regex("", RegexOption.MULTILINE)
    private val NUMBERED_ITEM = Regex("")
    private val LIST_ITEM_NUMBER = Regex("")
    private val ALIAS_COMMA = Regex("")
    private val ALIAS_PAREN = Regex("")
    private val QUOTE_PATTERNS = listOf(
        Regex(""),
        Regex(""),
        Regex(""),
    )
    private val HAN_RUN = Regex("")
    private val TRAILING_NOUN = Regex("(领地|所在地|相关|设定|资料|部分|状态)$")
    private val KEYWORD_SPLIT = Regex("")
}
