/*
 * Ranks skill modules against a text query with BM25 keyword scoring, and merges several ranked
 * lists with reciprocal rank fusion. Each module's fields are flattened into one text. That text
 * is split into lowercase word tokens, CJK runs with their bigrams, and any dictionary phrases
 * found in it. Index does all tokenizing, counting and IDF work once in its constructor, so
 * queries only look up precomputed maps. Query-side dictionary phrases only become tokens if the
 * caller passes a dictionary to scores or topK.
 */
package com.galvatia.product.android.chat.retrieval

import kotlin.math.abs
import kotlin.math.ln

object ChunkBm25 {
    /**
     * K1 controls how quickly repeated occurrences of a term stop adding score, and B sets how
     * strongly document length is normalized against the average.
     */
    private const val K1 = 1.5
    private const val B = 0.75
    /**
     * Multiplies the mean IDF's size to give the value that replaces negative IDFs.
     */
    private const val EPSILON = 0.25

    /**
     * Joins id, keywords, titles, summary and content with newlines, dropping empty fields, so ids
     * and keywords are searchable like body text.
     */
    fun documentText(module: SkillModule): String {
        return listOf(
            module.id,
            module.keywords.joinToString(" "),
            module.contextTitle,
            module.title,
            module.summary,
            module.content,
        ).filter { it.isNotEmpty() }.joinToString("\n")
    }

    fun tokenize(
        text: String,
        userDictionary: List<String> = emptyList(),
    ): List<String> {
        if (text.isEmpty()) {
            return emptyList()
        }

        val tokens = mutableListOf<String>()
        val lowercase = text.lowercase()
        var index = 0

        while (index < lowercase.length) {
            val char = lowercase[index]
            if (char.isCjk()) {
                // CJK runs have no word separators: keep the whole run plus its overlapping bigrams.
                val start = index
                while (index < lowercase.length && lowercase[index].isCjk()) {
                    index += 1
                }
                val segment = lowercase.substring(start, index)
                // A lone CJK character yields no token at all: the run needs length two, and the
                // bigram loop below runs zero times. A four-character run yields the run plus
                // three bigrams.
                if (segment.length >= 2) {
                    tokens.add(segment)
                }
                for (bigramIndex in 0 until segment.length - 1) {
                    tokens.add(segment.substring(bigramIndex, bigramIndex + 2))
                }
            } else if (char.isLetterOrDigit()) {
                val start = index
                while (index < lowercase.length && lowercase[index].isLetterOrDigit()) {
                    index += 1
                }
                tokens.add(lowercase.substring(start, index))
            } else {
                // Spaces, punctuation and symbols only separate tokens and are never emitted.
                index += 1
            }
        }

        // A phrase is matched as a substring of the whole lowercased text. It is added once
        // however often it occurs, may contain spaces, and also matches inside longer words.
        for (word in userDictionary) {
            val normalized = word.lowercase().trim()
            if (normalized.length >= 2 && lowercase.contains(normalized)) {
                tokens.add(normalized)
            }
        }

        // Only dictionary phrases can lack letters and digits, for example punctuation-only
        // keywords. Word and CJK tokens always pass this filter.
        return tokens.filter { token -> token.any { it.isLetterOrDigit() } }
    }

    /**
     * Collects keywords, titles and context titles of all modules, deduplicated in first-seen
     * order. Blank keywords are kept here but rejected by tokenize's length check.
     */
    fun userDictionary(modules: List<SkillModule>): List<String> {
        return modules.flatMap { module ->
            buildList {
                addAll(module.keywords)
                if (module.title.isNotBlank()) {
                    add(module.title)
                }
                if (module.contextTitle.isNotBlank()) {
                    add(module.contextTitle)
                }
            }
        }.distinct()
    }

    /**
     * Each id gains 1/(k + rank + 1) per list, with a zero-based rank. With k = 60, first place
     * adds 1/61 ≈ 0.0164 and second adds 1/62. The incoming scores are ignored, and ties sort by
     * id.
     */
    fun reciprocalRankFusion(
        rankings: List<List<Pair<String, Double>>>,
        k: Int = 60,
    ): List<Pair<String, Double>> {
        val scores = linkedMapOf<String, Double>()
        for (ranking in rankings) {
            ranking.forEachIndexed { rank, item ->
                scores[item.first] = (scores[item.first] ?: 0.0) + (1.0 / (k + rank + 1).toDouble())
            }
        }
        return scores.entries
            .sortedWith(compareByDescending<Map.Entry<String, Double>> { it.value }.thenBy { it.key })
            .map { it.key to it.value }
    }

    private fun Char.isCjk(): Boolean {
        val code = code
        // Covers the CJK Unified Ideographs and Extension A blocks. Kana, Hangul and other scripts
        // fall to the letter-run branch.
        return code in 0x4E00..0x9FFF || code in 0x3400..0x4DBF
    }

    class Index(modules: List<SkillModule>) {
        private val names: List<String>
        private val documents: List<List<String>>
        private val documentLengths: List<Int>
        private val averageLength: Double
        private val frequencies: List<Map<String, Int>>
        private val idf: Map<String, Double>

        init {
            // The dictionary is built before filtering, so modules marked always still contribute
            // phrases although they are never scored.
            val dictionary = ChunkBm25.userDictionary(modules)
            val autoLoaded = modules.filterNot { it.always }
            names = autoLoaded.map { it.id }
            documents = autoLoaded.map { ChunkBm25.tokenize(ChunkBm25.documentText(it), dictionary) }
            documentLengths = documents.map { it.size }
            // The average is zero only when no document has tokens. In that case every frequency
            // lookup in scores misses before the division.
            averageLength = if (documentLengths.isEmpty()) 0.0 else documentLengths.sum().toDouble() / documentLengths.size.toDouble()
            frequencies = documents.map { document ->
                val frequencyMap = linkedMapOf<String, Int>()
                for (token in document) {
                    frequencyMap[token] = (frequencyMap[token] ?: 0) + 1
                }
                frequencyMap
            }
            idf = calculateIdf(frequencies)
        }

        /**
         * IDF is ln((N − n + 0.5) / (n + 0.5)), where n is the number of documents containing the
         * token. With N = 4 and n = 1 this gives ln(3.5/1.5) ≈ 0.85. With n = 3 it gives
         * ln(1.5/3.5) ≈ −0.85.
         */
        private fun calculateIdf(frequencies: List<Map<String, Int>>): Map<String, Double> {
            val documentCount = frequencies.size.toDouble()
            val documentFrequency = linkedMapOf<String, Int>()
            for (frequencyMap in frequencies) {
                for (token in frequencyMap.keys) {
                    documentFrequency[token] = (documentFrequency[token] ?: 0) + 1
                }
            }

            val scores = linkedMapOf<String, Double>()
            var sum = 0.0
            val negativeTerms = mutableListOf<String>()
            for ((token, documentCountForToken) in documentFrequency) {
                val score = ln(documentCount - documentCountForToken.toDouble() + 0.5) -
                    ln(documentCountForToken.toDouble() + 0.5)
                scores[token] = score
                sum += score
                // Only tokens in more than half the documents go negative; n exactly N/2 gives
                // zero and keeps it.
                if (score < 0.0) {
                    negativeTerms.add(token)
                }
            }
            if (scores.isEmpty()) {
                return scores
            }
            // Terms with negative IDF get a small positive floor derived from the mean IDF's size.
            val fallback = abs(sum / scores.size.toDouble()) * EPSILON
            for (token in negativeTerms) {
                scores[token] = fallback
            }
            return scores
        }

        /**
         * Once the query has tokens, every indexed module gets an entry, with 0.0 when nothing
         * matches. Repeated query tokens add their contribution again.
         */
        fun scores(
            query: String,
            userDictionary: List<String> = emptyList(),
        ): Map<String, Double> {
            if (documents.isEmpty()) {
                return emptyMap()
            }
            val queryTokens = tokenize(query, userDictionary)
            if (queryTokens.isEmpty()) {
                return emptyMap()
            }

            val scores = linkedMapOf<String, Double>()
            for (documentIndex in names.indices) {
                val frequencyMap = frequencies[documentIndex]
                val documentLength = documentLengths[documentIndex]
                var score = 0.0
                for (token in queryTokens) {
                    val frequency = frequencyMap[token] ?: continue
                    val idfValue = idf[token] ?: continue
                    // A document of exactly average length gets K1 here. With frequency 2, the
                    // term factor is 2 × 2.5 / 3.5 ≈ 1.43 times the IDF.
                    val normalizationTerm = K1 * ((1.0 - B) + B * documentLength / averageLength)
                    val denominator = frequency + normalizationTerm
                    if (denominator != 0.0) {
                        val tfTerm = (frequency * (K1 + 1.0)) / denominator
                        score += idfValue * tfTerm
                    }
                }
                scores[names[documentIndex]] = score
            }
            return scores
        }

        /**
         * Sorts by descending score, breaking ties by id, then keeps the first k. Zero-score
         * modules fill the list when fewer than k modules match.
         */
        fun topK(
            query: String,
            k: Int = 50,
            userDictionary: List<String> = emptyList(),
        ): List<Pair<String, Double>> {
            val scored = scores(query, userDictionary)
            if (scored.isEmpty()) {
                return emptyList()
            }
            return scored.entries
                .sortedWith(compareByDescending<Map.Entry<String, Double>> { it.value }.thenBy { it.key })
                .take(k)
                .map { it.key to it.value }
        }
    }
}
