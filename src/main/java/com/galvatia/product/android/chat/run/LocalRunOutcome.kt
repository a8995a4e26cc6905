/*
 * Maps save, state and cloud flags plus a failure code to a status and a code; a saved assistant
 * message always gives completed or partial_success.
 */
package com.galvatia.product.android.chat.run

fun localRunOutcome(assistantSaved: Boolean, stateApplied: Boolean, cloudCompleted: Boolean, failureCode: String?): Pair<String, String?> = when {
    assistantSaved && stateApplied && cloudCompleted -> "completed" to null
    assistantSaved && !stateApplied -> "partial_success" to "STATE_DELTA_FAILED"
    assistantSaved -> "partial_success" to "CLOUD_RUN_INCOMPLETE"
    failureCode == "RUN_CANCELLED" -> "cancelled" to failureCode
    // Null and the two stream codes fall through to interrupted.
    failureCode != "RUN_BUFFER_EXPIRED" && failureCode != "RUN_STREAM_INTERRUPTED" && failureCode != null -> "failed" to failureCode
    else -> "interrupted" to (failureCode ?: "RUN_STREAM_INTERRUPTED")
}
