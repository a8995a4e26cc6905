/*
 * The small markdown subset of the legal documents. blocks splits a text into headings (lines
 * starting with '#', shown without the marks) and paragraphs (runs of lines separated by a blank
 * line or a heading). inline splits one paragraph into plain text, **bold** runs and
 * [label](url) links, in order.
 */
package com.galvatia.product.android.legal

sealed interface LegalBlock {
    data class Heading(val text: String) : LegalBlock
    data class Paragraph(val text: String) : LegalBlock
}

sealed interface LegalInline {
    data class Text(val value: String) : LegalInline
    data class Bold(val value: String) : LegalInline
    data class Link(val label: String, val url: String) : LegalInline
}

object LegalMarkdown {
    private val inlinePattern = Regex("""\*\*(.+?)\*\*|\[([^\]\n]+)]\(([^)\s]+)\)""")

    fun blocks(text: String): List<LegalBlock> {
        val blocks = mutableListOf<LegalBlock>()
        val paragraph = mutableListOf<String>()
        fun flush() {
            if (paragraph.isNotEmpty()) blocks += LegalBlock.Paragraph(paragraph.joinToString("\n"))
            paragraph.clear()
        }
        text.lineSequence().map { it.trim() }.forEach { line ->
            when {
                line.isEmpty() -> flush()
                line.startsWith("#") -> {
                    flush()
                    blocks += LegalBlock.Heading(line.trimStart('#').trim())
                }
                else -> paragraph += line
            }
        }
        flush()
        return blocks
    }

    fun inline(text: String): List<LegalInline> {
        val items = mutableListOf<LegalInline>()
        var start = 0
        inlinePattern.findAll(text).forEach { match ->
            if (match.range.first > start) items += LegalInline.Text(text.substring(start, match.range.first))
            items += if (match.groupValues[1].isNotEmpty()) {
                LegalInline.Bold(match.groupValues[1])
            } else {
                LegalInline.Link(match.groupValues[2], match.groupValues[3])
            }
            start = match.range.last + 1
        }
        if (start < text.length) items += LegalInline.Text(text.substring(start))
        return items
    }
}
