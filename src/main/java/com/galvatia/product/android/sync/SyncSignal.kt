/*
 * Signals sync changes two ways: a counter collectors observe and a single pending event
 * awaitChange suspends on. notifyChange feeds both, while notifyDataChanged only bumps the counter
 * and never wakes a waiter.
 */
package com.galvatia.product.android.sync

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Change signal. The flow is a version counter bumped on every change; the
 * conflated channel keeps at most one pending event for [awaitChange].
 */
class SyncSignal {
    private val revision = MutableStateFlow(0L)
    val changes = revision.asStateFlow()
    /**
     * Conflated, so several notifyChange calls before one awaitChange leave just one event, and
     * trySend never suspends.
     */
    private val events = Channel<Unit>(Channel.CONFLATED)

    fun notifyChange() {
        notifyDataChanged()
        events.trySend(Unit)
    }

    fun notifyDataChanged() {
        revision.update { it + 1 }
    }

    /** Returns true when a change event is received before the timeout elapses. */
    suspend fun awaitChange(timeoutMillis: Long): Boolean =
        withTimeoutOrNull(timeoutMillis) { events.receive() } != null
}
