/*
 * Models each event in a server-sent event stream for one run as a typed Kotlin value, with one
 * data class per event kind. Every variant exposes seq and runId, so shared handling can read them
 * without knowing the kind.
 */
package com.galvatia.product.android.chat.protocol

import kotlinx.serialization.json.JsonObject

/**
 * Being sealed, a `when` over SseEvent can be exhaustive, so adding a variant makes such branches
 * fail to compile until handled.
 */
sealed interface SseEvent {
    val seq: Int
    val runId: String

    data class RunStarted(
        override val seq: Int,
        override val runId: String,
        val payload: RunStartedPayload,
    ) : SseEvent

    /**
     * The payload stays an untyped JsonObject, so its fields are read by key rather than through a
     * schema class.
     */
    data class Meta(
        override val seq: Int,
        override val runId: String,
        val payload: JsonObject,
    ) : SseEvent

    /**
     * Carries only a text fragment, not a payload object.
     */
    data class AssistantDelta(
        override val seq: Int,
        override val runId: String,
        val text: String,
    ) : SseEvent

    data class AssistantCompleted(
        override val seq: Int,
        override val runId: String,
        val payload: AssistantCompletedPayload,
    ) : SseEvent

    data class Audio(
        override val seq: Int,
        override val runId: String,
        val payload: JsonObject,
    ) : SseEvent

    data class Usage(
        override val seq: Int,
        override val runId: String,
        val usage: UsageV1,
    ) : SseEvent

    data class StateDelta(
        override val seq: Int,
        override val runId: String,
        val delta: StateDeltaV1,
    ) : SseEvent

    /**
     * Holds just a code string, unlike Error, which wraps a full ErrorPayload.
     */
    data class StateFailed(
        override val seq: Int,
        override val runId: String,
        val code: String,
    ) : SseEvent

    data class Error(
        override val seq: Int,
        override val runId: String,
        val payload: ErrorPayload,
    ) : SseEvent

    data class RunCompleted(
        override val seq: Int,
        override val runId: String,
        val payload: RunCompletedPayload,
    ) : SseEvent

    data class RunFailed(
        override val seq: Int,
        override val runId: String,
        val payload: RunFailedPayload,
    ) : SseEvent
}
