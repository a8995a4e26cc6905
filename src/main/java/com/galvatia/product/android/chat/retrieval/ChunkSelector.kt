/*
 * Picks which knowledge chunks (SkillModule entries) go into a chat retrieval context for a query,
 * and orders them for a manifest. gatherQueryText assembles the query text and queryTerms splits
 * it into terms. rankModulesForQuery then fuses BM25 and vector rankings, falling back to term
 * scoring, and moves list-shaped chunks ahead when the terms mark a list question. selectChunks
 * and orderedManifestItems both consume that ranking and pull in neighbouring chunks of the same
 * source file by chunkIndex, so a list split across chunks comes back together. The object holds
 * no mutable state: every call recomputes terms and heuristics from its arguments.
 */
package com.galvatia.product.android.chat.retrieval

object ChunkSelector {

    /**
     * Cap on how many ranked chunks selectChunks adds beyond the priority modules.
     */
    const val DEFAULT_TOP_K = 4

    /** Locale-independent lowercase. */
    private fun String.stable(): String = lowercase(java.util.Locale.ROOT)

    /** Characters that disqualify a term from being a subject term. */
    private val SUBJECT_STOP_CHARS = "的和个各自名字名称几个多少哪些那些全部所有完整名单列表一览分别对应关系"

    /** Phrases that disqualify a term from being a subject term when contained in it. */
    private val SUBJECT_STOP_WORDS = listOf(
        "你", "知道", "有哪", "有些", "有那", "那些", "哪些", "什么", "都有", "都有谁",
        "吗", "呢", "可以", "告诉", "名字", "名称", "分别", "哪些", "多少", "几个",
        "全部", "所有", "完整",
    )

    /**
     * Matches an item number of one to three digits followed by an ASCII or full-width period or
     * an enumeration comma, at the start or after whitespace. Four or more such matches mark a
     * numbered list.
     */
    private val NUMBERED_ITEM = Regex("(?:^|\\s)\\d{1,3}[.．、]\\s*")
    /**
     * Captures the label between an item number and a colon, e.g. "3. Alice: ..." yields "Alice".
     * The label stops at commas, periods, newlines or colons and is at most 40 characters.
     */
    private val ENTITY_ITEM = Regex("\\d{1,3}[.．、]\\s*([^，。,.\\n：:]{1,40})[：:]")
    private fun String.compactWhitespace(): String = replace(Regex("\\s+"), "")

    /** Query terms that mark a query as asking for a list. */
    private val LIST_QUERY_TERMS = setOf(
        // ASCII structure words
        "all", "complete", "list", "lists", "table", "member", "members", "name", "names",
        "each", "every", "mapping", "relationship", "relationships",
        // CJK question-structure words
        "几个", "多少", "哪些", "那些", "有哪", "都有", "都有谁", "有什么",
        "全部", "所有", "完整", "名单", "列表", "一览", "各自", "分别", "对应", "名字", "名称", "关系",
    )

    /**
     * Softer than STRONG_LIST_CHUNK_MARKERS, with extra entries such as "list body". It feeds
     * looksLikeListChunk and scoring but not the gates that demand a strong marker.
     */
    private val LIST_CHUNK_MARKERS = listOf(
        "complete list", "full list", "member list", "members list", "list body",
        "完整名单", "完整列表", "名单", "列表", "表格", "一览", "速览", "对应", "对应表",
        "关系全梳理", "关系网络",
    )

    /**
     * A subset of LIST_CHUNK_MARKERS, required on the chunk or its previous chunk before a chunk
     * can enter the list lane.
     */
    private val STRONG_LIST_CHUNK_MARKERS = listOf(
        "complete list", "full list", "member list", "members list",
        "完整名单", "完整列表", "名单", "列表", "表格", "一览", "速览", "对应表",
    )

    /**
     * Splits text into query terms: lowercase Latin/digit tokens plus every 2 to 8 character
     * substring of each CJK run.
     */
    fun queryTerms(text: String): Set<String> {
        // Lowercasing first lets the Latin pattern use a-z only; CJK characters are unaffected.
        val lowered = text.stable()
        // Insertion order is kept, so Latin tokens come before CJK substrings, and duplicates
        // collapse.
        val terms = LinkedHashSet<String>()
        // Latin tokens need at least two characters, so a single letter or digit never becomes a
        // term.
        for (match in Regex("[a-z0-9][a-z0-9_\\-]{1,}").findAll(lowered)) {
            terms.add(match.value)
        }
        // For a three-character CJK run ABC this adds AB, BC and ABC. Runs longer than eight yield
        // substrings only up to eight characters, and a lone CJK character never forms a term.
        for (match in Regex("[\\u4e00-\\u9fff]{2,}").findAll(lowered)) {
            val run = match.value
            for (length in 2..minOf(8, run.length)) {
                for (start in 0..run.length - length) {
                    terms.add(run.substring(start, start + length))
                }
            }
        }
        return terms
    }

    /**
     * Builds the retrieval query text from the refined query, the retrieval brief and,
     * optionally, the last few history turns.
     */
    fun gatherQueryText(
        refinedQuery: String,
        recentHistory: List<Pair<String, String>> = emptyList(),
        includeRecentHistory: Boolean = false,
        brief: ModuleManifest.RetrievalBriefLike? = null,
    ): String {
        // The refined query always comes first, then the brief fields in fixed order; an empty
        // intent or answerShape is skipped.
        val parts = mutableListOf(refinedQuery)
        if (brief != null) {
            brief.intent?.takeIf { it.isNotEmpty() }?.let { parts.add(it) }
            brief.answerShape?.takeIf { it.isNotEmpty() }?.let { parts.add(it) }
            parts.addAll(brief.subjects)
            parts.addAll(brief.links)
            parts.addAll(brief.mustDistinguish)
        }
        if (includeRecentHistory) {
            // Only the second element of each of the last four pairs is used, and empty ones are
            // dropped. History is ignored unless includeRecentHistory is true.
            recentHistory.takeLast(4).forEach { turn ->
                if (turn.second.isNotEmpty()) parts.add(turn.second)
            }
        }
        return parts.joinToString("\n")
    }

    /**
     * Returns module ids in selection order: priority modules first, then ranked entity-list
     * matches, then the remaining ranked modules. Priority modules and their neighbours never
     * count toward topK. In the ranked phases neighbours do count, but they are added after the
     * topK check, so the total can pass topK by up to four.
     */
    fun selectChunks(
        modules: List<SkillModule>,
        refinedQuery: String,
        priorityModules: List<String> = emptyList(),
        recentHistory: List<Pair<String, String>> = emptyList(),
        includeRecentHistory: Boolean = false,
        brief: ModuleManifest.RetrievalBriefLike? = null,
        topK: Int = DEFAULT_TOP_K,
        index: ChunkBm25.Index = ChunkBm25.Index(modules),
        vectorTop: List<Pair<String, Double>> = emptyList(),
    ): List<String> {
        if (modules.isEmpty()) return emptyList()
        val byId = modules.associateBy { it.id }
        val queryText = gatherQueryText(
            refinedQuery, recentHistory, includeRecentHistory, brief
        )
        val terms = queryTerms(queryText)

        val selected = mutableListOf<String>()
        val seen = mutableSetOf<String>()

        for (name in priorityModules) {
            // Empty names, ids absent from modules and repeats are skipped; seen.add both tests
            // and records.
            if (name.isNotEmpty() && byId.containsKey(name) && seen.add(name)) {
                selected.add(name)
                maybeAddAdjacentListChunk(selected, seen, name, byId, terms)
            }
        }

        // A topK of zero or less yields only the priority modules and their neighbours.
        if (topK > 0) {
            val remaining = modules.filter { it.id !in seen }
            if (remaining.isNotEmpty()) {
                val ranked = rankModulesForQuery(remaining, queryText, index, vectorTop)
                // Scores are 1000 minus fused rank, so this keeps at most the first 999 ranked
                // modules. A blank query scores everything 0 and adds nothing here.
                val scored = ranked.filter { it.third > 0 }
                var added = 0
                // Entity-list matches take the first slots.
                for ((name, _, _) in scored) {
                    if (added >= topK) break
                    if (name !in seen) {
                        val module = byId[name]
                        if (module != null && isEntityListMatch(name, module, terms, byId)) {
                            seen.add(name)
                            selected.add(name)
                            added += 1
                            // Measuring the size change charges adjacent chunks against topK as
                            // well.
                            val beforeAdjacent = selected.size
                            maybeAddAdjacentListChunk(selected, seen, name, byId, terms)
                            added += selected.size - beforeAdjacent
                        }
                    }
                }
                // Fills the remaining slots in rank order; entity-list matches taken in the first
                // pass are skipped through seen.
                for ((name, _, _) in scored) {
                    if (added >= topK) break
                    if (seen.add(name)) {
                        selected.add(name)
                        added += 1
                        val beforeAdjacent = selected.size
                        maybeAddAdjacentListChunk(selected, seen, name, byId, terms)
                        added += selected.size - beforeAdjacent
                    }
                }
            }
        }

        return selected
    }

    /**
     * Rank non-always modules against a query.
     *
     * BM25 hits and the given vector hits are fused with reciprocal rank fusion; when neither
     * has hits, term scoring supplies the ranking. List-lane candidates are ordered before
     * the other modules.
     */
    fun rankModulesForQuery(
        modules: List<SkillModule>,
        queryText: String,
        index: ChunkBm25.Index = ChunkBm25.Index(modules),
        vectorTop: List<Pair<String, Double>> = emptyList(),
    ): List<Triple<String, SkillModule, Int>> {
        // Modules flagged always are never ranked.
        val eligible = modules.filter { !it.always }
        if (eligible.isEmpty()) return emptyList()

        val terms = queryTerms(queryText)
        // Blank text returns every eligible module in input order with score 0.
        if (queryText.isBlank()) {
            return eligible.map { Triple(it.id, it, 0) }
        }

        // Asks for at least 50 hits, or every eligible module if there are more.
        val bm25 = index.topK(queryText, maxOf(50, eligible.size))
        // Zero-score BM25 hits are discarded so they take no fused rank.
        val bm25Hits = bm25.filter { it.second > 0 }
        val rankings = mutableListOf<List<Pair<String, Double>>>()
        if (bm25Hits.isNotEmpty()) rankings.add(bm25Hits)
        if (vectorTop.isNotEmpty()) rankings.add(vectorTop)

        // Term scoring is used only when both BM25 and vector rankings are empty. Modules with a
        // term score of 0 are left out of it.
        if (rankings.isEmpty()) {
            val fallback = eligible.mapNotNull { module ->
                val score = scoreModuleForQuery(module, terms)
                if (score > 0) Pair(module.id, score.toDouble()) else null
            }.sortedByDescending { it.second }
            if (fallback.isNotEmpty()) rankings.add(fallback)
        }
        val scoredHits: List<Pair<String, Double>> = ChunkBm25.reciprocalRankFusion(rankings)

        // Rank is the 1-based position in the fused list.
        val scoredRank = scoredHits.mapIndexed { i, hit -> hit.first to (i + 1) }.toMap()
        val listMatched = mutableListOf<Pair<Int, Int>>()
        val other = mutableListOf<Pair<Int, Int>>()
        val eligibleById = eligible.associateBy { it.id }
        for ((i, module) in eligible.withIndex()) {
            // Modules the fusion did not return are left out of the result entirely.
            val rank = scoredRank[module.id] ?: continue
            if (isListLaneCandidate(module.id, module, terms, eligibleById)) {
                listMatched.add(rank to i)
            } else {
                other.add(rank to i)
            }
        }
        val ranked = mutableListOf<Triple<String, SkillModule, Int>>()
        // Each lane keeps its own fused order. For example, a list candidate at fused rank 5 still
        // comes before a non-list module at rank 1.
        for ((rank, idx) in listMatched.sortedBy { it.first } + other.sortedBy { it.first }) {
            val module = eligible[idx]
            // Rank 1 scores 999; rank 1000 and beyond clamp to 0.
            ranked.add(Triple(module.id, module, maxOf(0, 1000 - rank)))
        }
        return ranked
    }

    /**
     * Orders modules for display: ranked modules first, each followed on list queries by
     * list-shaped neighbours, then unranked non-always modules in input order. With no query terms
     * it returns the non-always modules unchanged.
     */
    fun orderedManifestItems(
        modules: List<SkillModule>,
        queryText: String,
        index: ChunkBm25.Index = ChunkBm25.Index(modules),
        vectorTop: List<Pair<String, Double>> = emptyList(),
    ): List<SkillModule> {
        val byId = modules.associateBy { it.id }
        val list = modules.filter { !it.always }
        val terms = queryTerms(queryText)
        if (terms.isEmpty()) return list

        val ranked = rankModulesForQuery(modules, queryText, index, vectorTop)
        // Modules at rank 1000 or beyond score 0, so the loop over list re-adds them in input
        // order.
        val positive = ranked.filter { it.third > 0 }.map { it.first }.toSet()
        val listQuery = isListQuery(terms)
        val result = mutableListOf<SkillModule>()
        val shown = mutableSetOf<String>()

        fun addIfNew(module: SkillModule) {
            if (shown.add(module.id)) result.add(module)
        }

        for ((name, module) in ranked) {
            addIfNew(module)
            if (listQuery) {
                // Looks one chunk back, then one forward, and only one step each way. A neighbour
                // is added if either chunk looks like a list or the neighbour carries a strong
                // marker.
                for (direction in listOf(-1, 1)) {
                    val adjacent = adjacentChunkName(name, byId, direction) ?: continue
                    if (adjacent in shown) continue
                    val neighbor = byId[adjacent] ?: continue
                    if (module.looksLikeListChunk || neighbor.looksLikeListChunk ||
                        neighbor.hasStrongListMarker
                    ) {
                        addIfNew(neighbor)
                    }
                }
            }
        }
        for (module in list) {
            if (module.id !in positive) addIfNew(module)
        }
        for ((_, module) in ranked) addIfNew(module)
        return result
    }

    /**
     * Lowercased fields are matched by substring, so a term also counts inside longer words.
     */
    fun scoreModuleForQuery(module: SkillModule, terms: Set<String>): Int {
        // A score of 0 keeps the module out of the fallback ranking.
        if (terms.isEmpty()) return 0

        var score = 0
        val fields = listOf(
            8 to module.id.stable(),
            8 to module.keywords.joinToString(" ").stable(),
            6 to module.contextTitle.stable(),
            5 to module.title.stable(),
            4 to module.summary.stable(),
            1 to module.content.stable(),
        )

        // Each field containing a term adds its weight plus the term length capped at 8. For
        // example, "list" found in id and content gives (8+4)+(1+4)=17.
        for (term in terms) {
            for ((weight, text) in fields) {
                if (text.contains(term)) {
                    score += weight + minOf(term.length, 8)
                }
            }
        }

        score += listRelevanceScore(module, terms)
        // Any chunk of a split file, one with a non-null chunkIndex, gets one extra point.
        if (module.chunkIndex != null) score += 1
        return score
    }

    /**
     * Requires an exact match with a list term. Because every CJK substring is itself a term, a
     * list word anywhere inside a CJK run triggers it.
     */
    private fun isListQuery(terms: Set<String>): Boolean =
        terms.any { it in LIST_QUERY_TERMS }

    /**
     * Includes content. listContextText below leaves content out, so the subject check in
     * isEntityListMatch sees only titles, summary and keywords.
     */
    private fun listMatchText(module: SkillModule): String =
        listOf(
            module.title,
            module.contextTitle,
            module.summary,
            module.keywords.joinToString(" "),
            module.content,
        ).joinToString("\n")

    private fun listContextText(module: SkillModule): String =
        listOf(
            module.title,
            module.contextTitle,
            module.summary,
            module.keywords.joinToString(" "),
        ).joinToString("\n")

    /**
     * Keeps labels of 2 to 24 non-whitespace characters, so a one-letter label such as in "1. A:
     * x" is dropped.
     */
    private fun entityItemLabels(text: String): List<String> =
        ENTITY_ITEM.findAll(text)
            .map { it.groupValues[1].trim() }
            .filter { label ->
                val n = label.compactWhitespace().length
                n in 2 until 25
            }
            .toList()

    /**
     * Rebuilds listMatchText on every access; nothing is cached.
     */
    private val SkillModule.hasStrongListMarker: Boolean
        get() = STRONG_LIST_CHUNK_MARKERS.any { listMatchText(this).contains(it) }

    private val SkillModule.hasListBody: Boolean
        get() {
            // A stored item count of four or more short-circuits the text checks.
            listItemCount?.takeIf { it >= 4 }?.let { return true }
            val text = listMatchText(this)
            // Four numbered items or three entity labels count as a list body. Markers alone do
            // not, unlike looksLikeListChunk.
            return NUMBERED_ITEM.findAll(text).count() >= 4 ||
                entityItemLabels(text).size >= 3
        }

    private val SkillModule.looksLikeListChunk: Boolean
        get() {
            // Any one of these suffices: the flag, a stored count of at least four, a soft marker,
            // or four numbered items.
            if (isListChunk) return true
            listItemCount?.takeIf { it >= 4 }?.let { return true }
            val text = listMatchText(this)
            if (LIST_CHUNK_MARKERS.any { text.contains(it) }) return true
            return NUMBERED_ITEM.findAll(text).count() >= 4
        }

    /** Extra score for list-shaped chunks when the query asks for a list; below 20 counts as 0. */
    private fun listRelevanceScore(module: SkillModule, terms: Set<String>): Int {
        // Non-list queries get no bonus.
        if (!isListQuery(terms)) return 0

        val text = listMatchText(module)
        val number = NUMBERED_ITEM.findAll(text).count()
        val items = entityItemLabels(text)
        var score = 0
        if (module.isListChunk) score += 20
        if (LIST_CHUNK_MARKERS.any { text.contains(it) }) score += 25
        if (number >= 4) score += 20
        // Entity labels add 25 plus 8 per label, the per-label part capped at 80. Three labels
        // give 49; ten or more give 105.
        if (items.size >= 3) score += 25 + minOf(items.size * 8, 80)

        // Subject evidence: occurrences of each subject term's first character in the text (of
        // the whole term for a Latin one), weighted by term length (capped at 4).
        val subjects = subjectTerms(terms)
        var spans = 0
        var weighted = 0
        if (subjects.isNotEmpty()) {
            val lowered = text.stable()
            for (term in subjects) {
                val mentions = if (term[0] in 'a'..'z' || term[0] in '0'..'9') lowered.split(term).size - 1
                else text.count { it == term[0] }
                spans += mentions
                weighted += mentions * minOf(term.length, 4)
            }
            // Subject evidence adds at most 80.
            score += minOf(weighted * 2, 80)
        }
        // A further 80 goes to a long entity list with at least four subject-character mentions.
        if (items.size >= 6 && spans >= 4) score += 80
        // A chunk whose only signal is isListChunk scores exactly 20 and keeps it. Subject
        // evidence alone needs a weighted total of 10 to reach 20.
        return if (score >= 20) score else 0
    }

    /**
     * Up to five subject terms, longest first: skips terms shorter than two characters,
     * all-digit terms, and terms containing a stop character or stop word.
     */
    private fun subjectTerms(terms: Set<String>): List<String> {
        val subjects = mutableListOf<String>()
        // Sorting by length descending, then lexically, makes the pick independent of set order
        // and prefers long CJK substrings over their pieces.
        for (term in terms.sortedWith(compareByDescending<String> { it.length }.thenBy { it })) {
            if (term.length < 2) continue
            if (term.all { it.isDigit() }) continue
            if (term.any { it in SUBJECT_STOP_CHARS }) continue
            if (SUBJECT_STOP_WORDS.any { it in term }) continue
            subjects.add(term)
            if (subjects.size >= 5) break
        }
        return subjects
    }

    private fun adjacentChunkName(
        name: String,
        modules: Map<String, SkillModule>,
        offset: Int,
    ): String? {
        // Returns null when the module or its chunkIndex is missing. Each call scans every module
        // once.
        val current = modules[name] ?: return null
        val sourceFile = current.sourceFile
        val index = current.chunkIndex ?: return null
        val targetIndex = index + offset
        return modules.values.firstOrNull {
            // If several modules share a source file and index, the first in map order wins.
            it.sourceFile == sourceFile && it.chunkIndex == targetIndex
        }?.id
    }

    /**
     * Only the previous chunk (offset -1) is checked, never the next one.
     */
    private fun adjacentHasStrongListMarker(
        name: String,
        modules: Map<String, SkillModule>,
    ): Boolean {
        val prev = adjacentChunkName(name, modules, -1) ?: return false
        return modules[prev]?.hasStrongListMarker == true
    }

    private fun isEntityListMatch(
        name: String,
        module: SkillModule,
        terms: Set<String>,
        modules: Map<String, SkillModule>,
    ): Boolean {
        if (!isListQuery(terms)) return false
        // Needs at least six entity labels, more than the three that hasListBody accepts.
        if (entityItemLabels(listMatchText(module)).size < 6) return false
        if (!module.hasStrongListMarker &&
            !adjacentHasStrongListMarker(name, modules)
        ) {
            return false
        }
        val subjects = subjectTerms(terms)
        // With no subject terms, list shape and marker alone qualify.
        if (subjects.isEmpty()) return true
        // Subjects are matched against titles, summary and keywords only, not content.
        val text = listContextText(module)
        return subjects.any { text.contains(it) }
    }

    private fun isListLaneCandidate(
        name: String,
        module: SkillModule,
        terms: Set<String>,
        modules: Map<String, SkillModule>,
    ): Boolean {
        if (!isListQuery(terms)) return false
        // Entity-list matches always enter the lane. Otherwise a chunk needs a looser list shape,
        // a strong marker on itself or its previous chunk, and a subject found anywhere, content
        // included.
        if (isEntityListMatch(name, module, terms, modules)) return true
        if (!module.looksLikeListChunk) return false
        if (!module.hasStrongListMarker &&
            !adjacentHasStrongListMarker(name, modules)
        ) {
            return false
        }
        val subjects = subjectTerms(terms)
        if (subjects.isEmpty()) return true
        val text = listMatchText(module)
        return subjects.any { text.contains(it) }
    }

    private fun maybeAddAdjacentListChunk(
        selected: MutableList<String>,
        seen: MutableSet<String>,
        name: String,
        modules: Map<String, SkillModule>,
        terms: Set<String>,
    ) {
        // Only list queries on list-shaped chunks pull in neighbours.
        if (!isListQuery(terms)) return
        val module = modules[name] ?: return
        if (!module.looksLikeListChunk) return

        // Walk up to two chunks in each direction while the neighbours still look like list parts.
        for (direction in listOf(-1, 1)) {
            var current = name
            for (step in 0 until 2) {
                val neighbor = adjacentChunkName(current, modules, direction) ?: break
                val neighborModule = modules[neighbor] ?: break
                // A neighbour needs a strong marker or a list body; soft markers alone end the
                // walk.
                if (!neighborModule.hasStrongListMarker && !neighborModule.hasListBody) break
                // An already selected neighbour ends the walk in that direction; the walk does not
                // step past it.
                if (!seen.add(neighbor)) break
                selected.add(neighbor)
                current = neighbor
            }
        }
    }
}
