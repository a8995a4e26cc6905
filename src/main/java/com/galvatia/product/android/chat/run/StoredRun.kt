/*
 * Holds one stored chat run's identifiers, status, stream position, partial assistant text and
 * failure details as an immutable record.
 */
package com.galvatia.product.android.chat.run

data class StoredRun(
    val runId: String,
    val characterId: String,
    val branchId: String,
    val clientMessageId: String,
    val attemptId: Int,
    val status: String,
    val streamUrl: String?,
    val lastEventSeq: Int,
    val partialText: String,
    val assistantMessageId: String?,
    val failureCode: String?,
    val stateStatus: String? = null,
)
