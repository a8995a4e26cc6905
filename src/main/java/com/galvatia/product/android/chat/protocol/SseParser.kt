/*
 * Turns one SSE data string into a typed SseEvent. The envelope is decoded first, then its
 * version, sequence number and run id are checked, and finally the event name selects which
 * payload type to decode. Every failure, including decode exceptions, surfaces as a
 * ProtocolFailure with a fixed message; the underlying exception is not attached.
 */
package com.galvatia.product.android.chat.protocol

import com.galvatia.product.android.network.ProtocolFailure
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The same Json instance decodes both the envelope and every payload, so their decoding settings
 * always match.
 */
class SseParser(private val json: Json = ProtocolJson) {
    fun parse(data: String, expectedRunId: String? = null): SseEvent {
        // Any exception thrown while decoding is replaced by a single generic malformed-envelope
        // failure.
        val envelope = try {
            json.decodeFromString(SseEnvelope.serializer(), data)
        } catch (e: Exception) {
            throw ProtocolFailure("SSE envelope is malformed")
        }
        // The version must equal "d7.v1" exactly; any other value, even a close one, is rejected.
        if (envelope.protocolVersion != "d7.v1") throw ProtocolFailure("unexpected SSE protocol")
        // Sequence numbers start at 1, so 0 or any negative value fails.
        if (envelope.eventSeq < 1) throw ProtocolFailure("SSE sequence is invalid")
        // For example, "run-1.a:b_2" matches, while "run 1" fails because of the space, and an
        // empty id fails because the pattern needs at least one character.
        if (!RUN_ID.matches(envelope.runId)) throw ProtocolFailure("SSE run id is invalid")
        // When expectedRunId is null, this cross-run check is skipped and any well-formed id is
        // accepted.
        if (expectedRunId != null && envelope.runId != expectedRunId) throw ProtocolFailure("SSE belongs to a different run")
        // Event names are matched exactly. An unrecognised name throws rather than being skipped.
        return when (envelope.event) {
            "run.started" -> SseEvent.RunStarted(envelope.eventSeq, envelope.runId, decode(envelope.payload, RunStartedPayload.serializer()))
            "assistant.delta" -> SseEvent.AssistantDelta(envelope.eventSeq, envelope.runId, decode(envelope.payload, AssistantDeltaPayload.serializer()).text)
            "assistant.completed" -> SseEvent.AssistantCompleted(envelope.eventSeq, envelope.runId, decode(envelope.payload, AssistantCompletedPayload.serializer()))
            "state.delta" -> decode(envelope.payload, StateDeltaV1.serializer()).let {
                // Only a decoded delta that has passed validate is wrapped into an event.
                it.validate()
                SseEvent.StateDelta(envelope.eventSeq, envelope.runId, it)
            }
            "state.failed" -> SseEvent.StateFailed(envelope.eventSeq, envelope.runId, decode(envelope.payload, StateFailedPayload.serializer()).code)
            "usage" -> SseEvent.Usage(envelope.eventSeq, envelope.runId, decode(envelope.payload, UsageV1.serializer()))
            "meta" -> SseEvent.Meta(envelope.eventSeq, envelope.runId, objectPayload(envelope.payload))
            "error" -> SseEvent.Error(envelope.eventSeq, envelope.runId, decode(envelope.payload, ErrorPayload.serializer()))
            "audio" -> SseEvent.Audio(envelope.eventSeq, envelope.runId, objectPayload(envelope.payload))
            "run.completed" -> SseEvent.RunCompleted(envelope.eventSeq, envelope.runId, decode(envelope.payload, RunCompletedPayload.serializer()))
            "run.failed" -> SseEvent.RunFailed(envelope.eventSeq, envelope.runId, decode(envelope.payload, RunFailedPayload.serializer()))
            else -> throw ProtocolFailure("unknown SSE event")
        }
    }

    private fun <T> decode(element: JsonElement, serializer: KSerializer<T>): T =
        try {
            json.decodeFromJsonElement(serializer, element)
        } catch (e: Exception) {
            throw ProtocolFailure("SSE payload is malformed")
        }

    /**
     * Meta and audio payloads stay as raw JSON objects. Arrays and primitives are rejected here.
     */
    private fun objectPayload(element: JsonElement): JsonObject =
        element as? JsonObject ?: throw ProtocolFailure("SSE payload is not an object")

    private companion object {
        val RUN_ID = Regex("^[A-Za-z0-9._:-]+$")
    }
}
