/*
 * Chooses which stored episodic memories accompany the current turn, returning at most topK wire
 * EpisodicMemory values. select first ranks memories that have an embedding by cosine similarity
 * weighted by recency, after dropping ones too far from the query. Only when that yields nothing
 * does it fall back to lexicalRank, which prefers substring hits and otherwise uses BM25 over the
 * memory content.
 */
package com.galvatia.product.android.chat.retrieval

import com.galvatia.product.android.chat.prompt.StoredEpisodicMemory
import com.galvatia.product.android.chat.protocol.EpisodicMemory
import java.time.Duration
import java.time.Instant
import kotlin.math.max

/**
 * 🛰️ 평문 에피소드 회상 선별 — 저장된 에피소드 기억 중 이번 턴과 가까운 것을 🧠wire
 * ([com.galvatia.product.android.chat.protocol.ProductPromptContextV1.episodicMemories])로 넘긴다.
 *
 * 질의 임베딩과 행 임베딩이 있으면 벡터 코사인(최신성 가중)으로 고르고, 그렇게 고른 것이 하나도
 * 없으면 전체 행을 렉시컬/BM25로 순위 매긴다.
 */
object EpisodicSelector {

  /** 프롬프트에 싣는 에피소드 수 — 전부 보내지 않고 가장 관련 높은 일부만. */
  const val TOP_K = 8

  /** 코사인 *거리*(1-코사인) 임계 — 이보다 멀면 탈락. */
  const val DISTANCE_THRESHOLD = 0.8

  /**
   * @param memories 후보 에피소드들.
   * @param vectors id → 임베딩.
   * @param queryVector 현재 사용자 메시지 임베딩. null이면 렉시컬 폴백으로 곧바로 내려간다.
   */
  fun select(
      memories: List<StoredEpisodicMemory>,
      query: String,
      now: Instant,
      vectors: Map<Long, FloatArray> = emptyMap(),
      queryVector: FloatArray? = null,
      topK: Int = TOP_K,
  ): List<EpisodicMemory> {
    if (memories.isEmpty()) return emptyList()

    val vectorRanked =
        if (queryVector == null) emptyList()
        else
            memories
                .mapNotNull { memory ->
                  val vector = vectors[memory.id] ?: return@mapNotNull null
                  val similarity = VectorIndex.similarity(queryVector, vector)
                  // A similarity of 0.15 is a distance of 0.85 and is dropped, while 0.2 gives
                  // exactly 0.8 and is kept.
                  if ((1.0 - similarity) > DISTANCE_THRESHOLD) return@mapNotNull null
                  // 시각을 읽을 수 없으면 지금으로 보아 최신성 감쇠 없이 둔다.
                  val at = runCatching { Instant.parse(memory.timestamp) }.getOrNull() ?: now
                  // The recency factor falls linearly and is floored at 0.5: 15 days old gives
                  // 0.75, and anything 30 or more days old gives 0.5.
                  val days = Duration.between(at, now).toMillis() / 1000.0 / 86_400.0
                  // Every score is multiplied by the same constant, so it never changes the order.
                  val depth = 1.15
                  Pair(memory, similarity * max(0.5, 1.0 - days / 60.0) * depth)
                }
                .sortedByDescending { it.second }

    // This is empty when there is no query vector, no stored vectors, or nothing within the
    // threshold.
    if (vectorRanked.isNotEmpty()) {
      return vectorRanked.take(topK).map { (memory, _) ->
        EpisodicMemory(memory.content, memory.timestamp, memory.emotion)
      }
    }
    return lexicalRank(memories, query, topK).map { memory ->
      EpisodicMemory(memory.content, memory.timestamp, memory.emotion)
    }
  }

  /** 렉시컬 폴백 — 부분 문자열 일치 우선, 없으면 BM25 점수 순(동점은 본문 순). */
  fun lexicalRank(
      memories: List<StoredEpisodicMemory>,
      query: String,
      topK: Int = TOP_K,
  ): List<StoredEpisodicMemory> {
    val lowered = query.trim().lowercase()
    if (lowered.isNotEmpty()) {
      val contained =
          memories.filter { memory -> memory.content.lowercase().contains(lowered) }
      // Substring hits are returned in input order, without scoring.
      if (contained.isNotEmpty()) {
        return contained.take(topK)
      }
    }
    val modules = memories.map { memory -> SkillModule(memory.content, memory.content, memory.tags) }
    val scores = ChunkBm25.Index(modules).scores(query)
    val ranked =
        scores.entries
            .filter { it.value > 0.0 }
            .sortedWith(compareByDescending<Map.Entry<String, Double>> { it.value }.thenBy { it.key })
            .take(topK)
    // BM25 결과 키(본문)를 원래 에피소드로 되돌린다.
    val byContent = memories.associateBy { it.content }
    // Scores are keyed by content, so duplicate contents collapse, and associateBy maps each to
    // the last such memory.
    return ranked.mapNotNull { byContent[it.key] }
  }
}
