/*
 * Bundles the retrieval and routing decisions made for one chat turn into a single immutable value
 * that later pipeline steps read.
 */
package com.galvatia.product.android.chat.pipeline

import com.galvatia.product.android.chat.retrieval.ModuleManifest
import com.galvatia.product.android.chat.retrieval.SkillModule

data class TurnPlan(
    val modules: List<SkillModule>,
    val selectedChunkIds: List<String>,
    val resolvedKnowledgeAnswer: String,
    val refinedQuery: String,
    val needsLore: Boolean,
    val isFollowup: Boolean,
    val retrievalBrief: ModuleManifest.RetrievalBriefLike?,
)
