/*
 * Passes every chat turn event through to the downstream collector unchanged.
 */
package com.galvatia.product.android.chat.repo

import kotlinx.coroutines.flow.FlowCollector

internal class RegenerateCollector(
    private val downstream: FlowCollector<ChatTurnEvent>
) : FlowCollector<ChatTurnEvent> {

    override suspend fun emit(value: ChatTurnEvent) {
        downstream.emit(value)
    }
}
