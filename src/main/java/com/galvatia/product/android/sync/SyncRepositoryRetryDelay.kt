/*
 * Suspends the calling coroutine for a given number of milliseconds, without blocking its thread.
 */
package com.galvatia.product.android.sync

import kotlinx.coroutines.delay

private class SyncRepositoryRetryDelay {
    suspend operator fun invoke(delayMillis: Long) = delay(delayMillis)
}
