/*
 * Guard checks that reject malformed state requests and deltas by throwing ProtocolFailure at the
 * first rule broken, so callers get one message. Both require protocol version "d7.v1" exactly and
 * a non-negative base revision.
 */
package com.galvatia.product.android.chat.protocol

import com.galvatia.product.android.network.ProtocolFailure

@Throws(ProtocolFailure::class)
fun StateDerivationRequestV1.validate() {
    if (protocolVersion != "d7.v1") throw ProtocolFailure("unexpected state protocol")
    if (stateJobId.isBlank() || clientMessageId.isBlank() || assistantMessageId.isBlank()) {
        throw ProtocolFailure("state identifiers are empty")
    }
    if (character.isBlank() || branchId.isBlank()) throw ProtocolFailure("state target is empty")
    if (assistantMessage.isEmpty()) throw ProtocolFailure("state turn is empty")
    if (baseRevision < 0) throw ProtocolFailure("state base revision is negative")
    // A null list counts as zero entries, so absent messages or memories pass.
    if ((recentMessages?.size ?: 0) > 20) throw ProtocolFailure("too many state messages")
    if ((relevantMemories?.size ?: 0) > 8) throw ProtocolFailure("too many state memories")
}

fun StateDeltaV1.validate() {
    if (protocolVersion != "d7.v1") throw ProtocolFailure("unexpected delta protocol")
    if (deltaId.isBlank()) throw ProtocolFailure("delta id is empty")
    if (baseRevision < 0) throw ProtocolFailure("delta base revision is negative")
    // A delta advances exactly one revision, so base 4 must target 5.
    if (targetRevision != baseRevision + 1) {
        throw ProtocolFailure("delta target must be base + 1")
    }
    if ((warnings?.size ?: 0) > 20) throw ProtocolFailure("too many delta warnings")
}
