/*
 * Gathers what a chat keeps about one user into a single immutable value: lists of facts and
 * preferences, the ChatEpisodicMemory entries, counters and optional scores.
 */
package com.galvatia.product.android.chat.repo

/**
 * The three scores are nullable Doubles, so a missing score stays distinct from zero;
 * episodicCount is stored apart from episodic, and nothing here ties it to that list's size.
 */
data class ChatMemorySummary(
    val relationshipStage: String,
    val facts: List<String>,
    val preferences: List<String>,
    val dislikes: List<String>,
    val notes: List<String>,
    val userName: String,
    val episodic: List<ChatEpisodicMemory>,
    val overallFeel: String,
    val coreTraits: List<String>,
    val insideJokes: List<String>,
    val recurringThemes: List<String>,
    val milestoneMoments: List<String>,
    val episodicCount: Int,
    val workingTurns: Int,
    val totalConversations: Int,
    val stageScore: Double?,
    val trust: Double?,
    val emotionalResonance: Double?,
)
