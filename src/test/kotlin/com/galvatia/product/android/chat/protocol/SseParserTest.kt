/*
 * Checks SseParser.parse on single envelope lines. Well-formed run.started and assistant.delta
 * envelopes become typed events. A wrong sequence number, a run id other than the expected one, a
 * malformed run id, an unknown payload key or an unknown event name each raise ProtocolFailure.
 */
package com.galvatia.product.android.chat.protocol

import com.galvatia.product.android.network.ProtocolFailure
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class SseParserTest {
    private val parser = SseParser()

    /**
     * Builds one envelope; payload is spliced in as raw JSON text, and the defaults give an
     * assistant.delta event.
     */
    private fun envelope(seq: Int, runId: String, payload: String = """{"text":"你好"}""", event: String = "assistant.delta") =
        """{"event":"$event","event_seq":$seq,"run_id":"$runId","protocol_version":"d7.v1","payload":$payload}"""

    @Test
    fun validEventIsParsed() {
        val started = parser.parse(
            envelope(1, "run-1", """{"client_message_id":"c1","attempt_id":1,"character":"ch","branch_id":"b1"}""", "run.started"),
            "run-1",
        ) as SseEvent.RunStarted
        assertEquals(RunStartedPayload("c1", 1, "ch", "b1"), started.payload)
        // The same parser instance takes event_seq 1 and then 2 for the same run.
        val delta = parser.parse(envelope(2, "run-1"), "run-1") as SseEvent.AssistantDelta
        assertEquals("你好", delta.text)
    }

    @Test
    fun sequenceAndRunIdMismatchesAreRefused() {
        // On a fresh parser event_seq 0 is refused, while the valid test begins at 1.
        assertThrows(ProtocolFailure::class.java) { parser.parse(envelope(0, "run-1"), "run-1") }
        assertThrows(ProtocolFailure::class.java) { parser.parse(envelope(1, "run-2"), "run-1") }
        // With no expected run id passed, the id with a space is still refused, so the id's form
        // is checked on its own.
        assertThrows(ProtocolFailure::class.java) { parser.parse(envelope(1, "run 1")) }
        // Strict keys: an unknown key in a payload is a protocol failure too.
        assertThrows(ProtocolFailure::class.java) { parser.parse(envelope(1, "run-1", """{"text":"x","more":1}""")) }
        assertThrows(ProtocolFailure::class.java) { parser.parse(envelope(1, "run-1", event = "assistant.unknown")) }
    }
}
