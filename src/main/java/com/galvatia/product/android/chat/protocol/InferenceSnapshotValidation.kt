/*
 * Checks an InferenceSnapshotV1 before use, throwing ProtocolFailure at the first failed rule:
 * protocol tag, identifiers, target, revision, user turn, then size limits.
 */
package com.galvatia.product.android.chat.protocol

import com.galvatia.product.android.network.ProtocolFailure

@Throws(ProtocolFailure::class)
fun InferenceSnapshotV1.validate() {
    if (protocolVersion != "d7.v1") throw ProtocolFailure("unexpected snapshot protocol")
    if (identifiers.clientMessageId.isBlank() || identifiers.runId.isBlank()) throw ProtocolFailure("snapshot identifiers are empty")
    if (identifiers.attemptId !in 1..1000) throw ProtocolFailure("attempt id is out of range")
    if (character.isBlank() || branchId.isBlank()) throw ProtocolFailure("snapshot target is empty")
    if (baseRevision < 0L) throw ProtocolFailure("base revision is negative")
    // A turn counts if it has text, a positive image count or a stimulus; a null image count reads
    // as zero.
    if (userMessage.isEmpty() && (attachedImageCount ?: 0) == 0 && stimulus == null) throw ProtocolFailure("snapshot has no user turn")
    if (userMessage.length > 20_000) throw ProtocolFailure("user message is too long")
    // Absent lists count as zero, so only present lists over the limit fail.
    if ((imageDescriptions?.size ?: 0) > 3) throw ProtocolFailure("too many image descriptions")
    if ((recentMessages?.size ?: 0) > 40) throw ProtocolFailure("too many recent messages")
    if ((relevantMemories?.size ?: 0) > 12) throw ProtocolFailure("too many relevant memories")
}
