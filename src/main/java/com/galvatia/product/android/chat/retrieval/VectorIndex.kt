/*
 * Ranks stored document vectors against a query vector by cosine similarity. documentText joins a
 * module's non-empty contextTitle, title, summary and content with newlines.
 */
package com.galvatia.product.android.chat.retrieval

import com.galvatia.product.android.chat.vector.VectorStore
import kotlin.math.sqrt

/**
 * 向量相似度索引
 */
object VectorIndex {
    /**
     * 构建向量文档输入文本：contextTitle + title + summary + content。
     */
    fun documentText(module: SkillModule): String {
        return listOf(module.contextTitle, module.title, module.summary, module.content)
            .filter { it.isNotEmpty() }
            .joinToString("\n")
    }

    /**
     * 余弦相似度。短向量容错：取较短维度计算。
     */
    fun similarity(left: FloatArray, right: FloatArray): Double {
        // Entries past the shorter length are ignored, so [1,0,5] against [1,0] scores 1.0.
        val count = minOf(left.size, right.size)
        var dot = 0.0
        var leftNorm = 0.0
        var rightNorm = 0.0
        for (i in 0 until count) {
            val a = left[i].toDouble()
            val b = right[i].toDouble()
            dot += a * b
            leftNorm += a * a
            rightNorm += b * b
        }
        // An empty or all-zero vector scores 0 instead of dividing by zero.
        if (leftNorm == 0.0 || rightNorm == 0.0) return 0.0
        return dot / (sqrt(leftNorm) * sqrt(rightNorm))
    }

    /**
     * 按余弦相似度降序返回 top-K，只保留 score > 0。
     */
    fun topK(
        documents: List<VectorStore.Document>,
        queryVector: FloatArray,
        limit: Int = 50,
    ): List<Pair<String, Double>> {
        return documents
            .map { doc -> doc.sourceId to similarity(queryVector, doc.vector) }
            .filter { it.second > 0 }
            .sortedWith(compareByDescending<Pair<String, Double>> { it.second }.thenBy { it.first })
            .take(limit)
    }
}
