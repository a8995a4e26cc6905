/*
 * Holds one retrievable skill module, or one chunk of it: body text, keywords, always flag,
 * titles, summary, source file and optional chunk counts.
 */
package com.galvatia.product.android.chat.retrieval

data class SkillModule(
    val id: String,
    val content: String,
    val keywords: List<String> = emptyList(),
    val always: Boolean = false,
    val title: String = "",
    val contextTitle: String = "",
    val summary: String = "",
    val sourceFile: String = "",
    val chunkIndex: Int? = null,
    val chunkCount: Int? = null,
    val isListChunk: Boolean = false,
    val listItemCount: Int? = null
)
