/*
 * Builds the retrieval plan for one chat turn. prepare merges the message with image descriptions,
 * asks the route endpoint whether lore is needed, and stores that route per character and branch
 * so the next turn can send it back as the previous plan. When lore is needed, it refreshes module
 * embeddings, ranks candidates with vector hits plus a BM25 index, asks the server to pick
 * modules, selects chunks, and asks the server to resolve knowledge from the chosen sources. The
 * route, module-selection and knowledge calls each fall back to a fixed result when they fail, so
 * a failed request does not abort the turn; a cancelled turn stops.
 */
package com.galvatia.product.android.chat.pipeline

import com.galvatia.product.android.chat.prompt.PromptHistoryMessage
import com.galvatia.product.android.chat.protocol.PreviousPlan
import com.galvatia.product.android.chat.protocol.ProductKnowledgeResolutionRequestV1
import com.galvatia.product.android.chat.protocol.ProductModuleSelectionRequestV1
import com.galvatia.product.android.chat.protocol.ProductRouteRequestV1
import com.galvatia.product.android.chat.protocol.RetrievalBrief
import com.galvatia.product.android.chat.protocol.SnapshotMessage
import com.galvatia.product.android.chat.retrieval.ChunkBm25
import com.galvatia.product.android.chat.retrieval.ChunkSelector
import com.galvatia.product.android.chat.retrieval.ModuleManifest
import com.galvatia.product.android.chat.retrieval.ResolverSources
import com.galvatia.product.android.chat.retrieval.SkillModule
import com.galvatia.product.android.chat.retrieval.VectorIndex
import com.galvatia.product.android.chat.storage.ChatDatabase
import com.galvatia.product.android.chat.vector.EmbeddingService
import com.galvatia.product.android.chat.vector.VectorStore
import com.galvatia.product.android.network.ApiClient
import com.galvatia.product.android.session.SessionManager
import java.time.Instant
import java.util.concurrent.CancellationException

/**
 * The embedding service is built from the same client and session manager, so every network call
 * here uses one token source.
 */
class TurnPreparer(
    private val apiClient: ApiClient,
    private val sessionManager: SessionManager,
) {
    /**
     * routeReason is only persisted through savePreviousPlan and does not reach TurnPlan.
     */
    data class RouteResult(
        val needsLore: Boolean,
        val isFollowup: Boolean,
        val refinedQuery: String,
        val routeReason: String,
        val retrievalBrief: RetrievalBrief,
    )

    /**
     * One instance embeds both the module documents and the query text.
     */
    private val embeddingService = EmbeddingService(apiClient, sessionManager)

    suspend fun prepare(
        database: ChatDatabase,
        characterId: String,
        characterName: String,
        branchId: String,
        modules: List<SkillModule>,
        userMessage: String,
        history: List<PromptHistoryMessage>,
        imageDescriptions: List<String>,
    ): TurnPlan {
        /**
         * Used later to map resolver chunk ids back to modules; with duplicate ids, associateBy
         * keeps the last module.
         */
        val byId = modules.associateBy { it.id }
        /**
         * Built once and shared by manifest ordering and chunk selection, so both score against
         * the same module set.
         */
        val index = ChunkBm25.Index(modules)
        val routingInput = buildRoutingInput(userMessage, imageDescriptions)
        /**
         * Loaded before routing and saved right after, so the request carries the previous turn's
         * plan. The save happens even when routing fell back.
         */
        val previousPlan = loadPreviousPlan(database, characterId, branchId)
        val route = route(
            characterName = characterName,
            routingInput = routingInput,
            history = history,
            previousPlan = previousPlan,
        )

        savePreviousPlan(database, characterId, branchId, route)
        /**
         * Blank intent and answer shape become null through ifEmpty, so an empty intent reaches
         * the manifest code as null while a non-empty one passes through unchanged.
         */
        val brief = ModuleManifest.RetrievalBriefLike(
            intent = route.retrievalBrief.intent?.ifEmpty { null },
            answerShape = route.retrievalBrief.answerShape?.ifEmpty { null },
            subjects = route.retrievalBrief.subjects,
            links = route.retrievalBrief.links,
            mustDistinguish = route.retrievalBrief.mustDistinguish,
        )
        /**
         * Without lore, no embedding or further server calls happen: chunks stay empty and
         * knowledge is an empty string.
         */
        if (!route.needsLore) {
            return TurnPlan(
                modules = modules,
                selectedChunkIds = emptyList(),
                resolvedKnowledgeAnswer = "",
                refinedQuery = route.refinedQuery,
                needsLore = route.needsLore,
                isFollowup = route.isFollowup,
                retrievalBrief = brief,
            )
        }

        /**
         * One text built from the refined query and the brief drives both the vector lane and the
         * manifest ordering.
         */
        val retrievalText = ModuleManifest.briefToQueryText(route.refinedQuery, brief)
        val vectorHits = chunkVectorLane(database, characterId, modules, retrievalText)
        val manifestItems = ChunkSelector.orderedManifestItems(modules, retrievalText, index, vectorHits)
        val selectedModuleIds = selectModules(characterName, route.refinedQuery, brief, manifestItems)
        /**
         * History is reduced to role and content pairs. An empty selectedModuleIds list is passed
         * on as is when selection failed.
         */
        val selectedChunks = ChunkSelector.selectChunks(
            modules = modules,
            refinedQuery = route.refinedQuery,
            priorityModules = selectedModuleIds,
            recentHistory = history.map { it.role to it.content },
            includeRecentHistory = route.isFollowup,
            brief = brief,
            index = index,
            vectorTop = vectorHits,
        )
        val resolverIds = ResolverSources.selectChunkIds(byId, selectedChunks)
        val knowledge = resolveKnowledge(userMessage, route.refinedQuery, history, byId, resolverIds)
        return TurnPlan(
            modules = modules,
            selectedChunkIds = selectedChunks,
            resolvedKnowledgeAnswer = knowledge,
            refinedQuery = route.refinedQuery,
            needsLore = route.needsLore,
            isFollowup = route.isFollowup,
            retrievalBrief = brief,
        )
    }

    /**
     * Blank descriptions are dropped before numbering, so ["", "a red dragon"] with message
     * "what?" yields "[图片1内容] a red dragon" followed by the question line with the trimmed
     * message.
     */
    fun buildRoutingInput(userMessage: String, imageDescriptions: List<String>): String {
        if (imageDescriptions.isEmpty()) return userMessage
        val imageText = imageDescriptions
            .filter { it.isNotBlank() }
            .mapIndexed { index, description -> "[图片${index + 1}内容] $description" }
            .joinToString("\n")
        // Reached when every description was blank.
        if (imageText.isEmpty()) return userMessage
        return if (userMessage.isNotBlank()) {
            "$imageText\n用户提问：${userMessage.trim()}"
        } else {
            imageText
        }
    }

    private suspend fun route(
        characterName: String,
        routingInput: String,
        history: List<PromptHistoryMessage>,
        previousPlan: PreviousPlan?,
    ): RouteResult {
        // Caps the payload: name at 256 chars, input at 20,000, and the last 20 history entries
        // before the role filter, so fewer than 20 may be sent.
        val request = ProductRouteRequestV1(
            characterName = characterName.take(256),
            userMessage = routingInput.take(20_000),
            recentHistory = history.takeLast(20).filter { it.role == "user" || it.role == "assistant" }.map {
                SnapshotMessage(it.role, it.content.take(20_000))
            },
            previousPlan = previousPlan,
        )
        return try {
            val response = sessionManager.withAccessToken { token ->
                apiClient.execute { apiClient.slowApi.productRoute(token, request) }
            }
            RouteResult(
                needsLore = response.needsLore,
                isFollowup = response.isFollowup,
                refinedQuery = response.refinedQuery,
                routeReason = response.routeReason,
                retrievalBrief = response.retrievalBrief,
            )
        } catch (failure: CancellationException) {
            throw failure
        } catch (_: Exception) {
            // Any other exception yields needsLore = false, so prepare takes the no-lore path with
            // the trimmed, truncated routing input as the query.
            RouteResult(
                needsLore = false,
                isFollowup = false,
                refinedQuery = request.userMessage.trim(),
                routeReason = "fallback",
                retrievalBrief = RetrievalBrief(),
            )
        }
    }

    private suspend fun chunkVectorLane(
        database: ChatDatabase,
        characterId: String,
        modules: List<SkillModule>,
        queryText: String,
    ): List<Pair<String, Double>> {
        // No modules means no embedding requests at all.
        if (modules.isEmpty()) return emptyList()
        val store = VectorStore(database)
        val existing = store.documents(characterId, CHARACTER_SCOPE, KIND_CHUNKS)
            .associateBy { it.sourceId }
        // Re-embed only modules whose stored text no longer matches.
        val stale = modules.filter { module -> existing[module.id]?.content != VectorIndex.documentText(module) }
        if (stale.isNotEmpty()) {
            val texts = stale.map { VectorIndex.documentText(it) }
            val vectors = embeddingService.embed(texts)
            // Stores only when one vector came back per text; otherwise nothing is written and the
            // same modules stay stale for the next turn.
            if (vectors.size == texts.size) {
                val docs = stale.mapIndexed { index, module ->
                    VectorStore.Document(module.id, texts[index], vectors[index])
                }
                store.put(characterId, CHARACTER_SCOPE, KIND_CHUNKS, docs, Instant.now().toString())
            }
        }
        // Read again so documents stored just above are included in the search.
        val docs = store.documents(characterId, CHARACTER_SCOPE, KIND_CHUNKS)
        if (docs.isEmpty()) return emptyList()
        // An empty embedding result gives no vector hits instead of failing.
        val query = embeddingService.embed(listOf(queryText)).firstOrNull() ?: return emptyList()
        return VectorIndex.topK(docs, query)
    }

    private suspend fun selectModules(
        characterName: String,
        refinedQuery: String,
        brief: ModuleManifest.RetrievalBriefLike,
        orderedItems: List<SkillModule>,
    ): List<String> {
        // With no candidates, no selection request is sent.
        if (orderedItems.isEmpty()) return emptyList()
        // Context is capped at 100,000 chars and candidates at the first 128 ids in ranked order.
        val request = ProductModuleSelectionRequestV1(
            selectionContext = ModuleManifest.selectionContext(characterName, refinedQuery, brief, orderedItems).take(100_000),
            availableModuleIds = orderedItems.map { it.id }.take(128),
        )
        return try {
            val response = sessionManager.withAccessToken { token ->
                apiClient.execute { apiClient.slowApi.selectProductModules(token, request) }
            }
            // Keeps the server's order but drops ids not among the ordered items.
            response.selectedModules.filter { id -> orderedItems.any { it.id == id } }
        } catch (failure: CancellationException) {
            throw failure
        } catch (_: Exception) {
            // On failure no module is selected, and that empty list goes to chunk selection.
            emptyList()
        }
    }

    private suspend fun resolveKnowledge(
        userMessage: String,
        refinedQuery: String,
        history: List<PromptHistoryMessage>,
        byId: Map<String, SkillModule>,
        resolverIds: List<String>,
    ): String {
        val sources = ResolverSources.selectSources(byId, resolverIds)
        // With no sources, the request is skipped and knowledge stays empty.
        if (sources.isEmpty()) return ""
        // Sends at most the last 4 history entries (before the role filter) and 32 source files.
        val request = ProductKnowledgeResolutionRequestV1(
            userMessage = userMessage.take(20_000),
            refinedQuery = refinedQuery.take(20_000),
            recentHistory = history.takeLast(4).filter { it.role == "user" || it.role == "assistant" }.map {
                SnapshotMessage(it.role, it.content.take(20_000))
            },
            sources = sources.take(32),
        )
        return try {
            val response = sessionManager.withAccessToken { token ->
                apiClient.execute { apiClient.slowApi.resolveProductKnowledge(token, request) }
            }
            // On failure a fixed notice string is returned, so resolvedKnowledgeAnswer is non-empty
            // even though nothing was resolved.
            response.answer
        } catch (failure: CancellationException) {
            throw failure
        } catch (_: Exception) {
            "本轮无法确认。"
        }
    }

    /**
     * Reads at most one stored route per character and branch. needs_lore is read as an int where
     * any non-zero value means true. Null text columns become empty strings, and text is cut to
     * the same 160 and 120 char limits the save uses.
     */
    fun loadPreviousPlan(database: ChatDatabase, characterId: String, branchId: String): PreviousPlan? {
        database.query(
            "SELECT needs_lore, refined_query, route_reason FROM routing_plans WHERE character_id = ? AND branch_id = ? LIMIT 1",
            arrayOf(characterId, branchId),
        ).use { cursor ->
            if (!cursor.moveToFirst()) return null
            return PreviousPlan(
                needsLore = cursor.getInt(0) != 0,
                refinedQuery = cursor.getString(1).orEmpty().take(160),
                routeReason = cursor.getString(2).orEmpty().take(120),
            )
        }
    }

    fun savePreviousPlan(
        database: ChatDatabase,
        characterId: String,
        branchId: String,
        route: RouteResult,
    ) {
        // INSERT OR REPLACE replaces any row that conflicts on a unique constraint. needs_lore is
        // written as "1" or "0" and updated_at as an ISO-8601 instant.
        database.exec(
            "INSERT OR REPLACE INTO routing_plans " +
                "(character_id, branch_id, needs_lore, refined_query, route_reason, updated_at) VALUES (?, ?, ?, ?, ?, ?)",
            arrayOf(
                characterId,
                branchId,
                if (route.needsLore) "1" else "0",
                route.refinedQuery.take(160),
                route.routeReason.take(120),
                Instant.now().toString(),
            ),
        )
    }

    private companion object {
        /**
         * Document kind under which module chunk embeddings are stored and read in VectorStore.
         */
        const val KIND_CHUNKS = "chunks"
        const val CHARACTER_SCOPE = ""
    }
}
