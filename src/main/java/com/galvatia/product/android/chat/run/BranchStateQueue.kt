/*
 * Serializes suspend work per BranchStateKey: each submitted job waits for the previous job under
 * the same key, then runs its work, while jobs under other keys proceed independently. The lock
 * guards tails, which holds the newest job for each key.
 */
package com.galvatia.product.android.chat.run

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.isActive

// Runs submitted work one after another per branch key.
class BranchStateQueue {
    private val lock = Any()
    private val tails = linkedMapOf<BranchStateKey, Deferred<Boolean>>()

    fun submit(scope: CoroutineScope, key: BranchStateKey, work: suspend () -> Boolean): Deferred<Boolean> {
        val deferred = synchronized(lock) {
            val previous = tails[key]
            // A lazy start lets the job become the tail before it can run.
            val created = scope.async(start = CoroutineStart.LAZY) {
                if (previous != null) {
                    try {
                        previous.join()
                    } catch (error: CancellationException) {
                        // Only this job's own cancellation aborts it; otherwise its work still
                        // runs.
                        if (!isActive) throw error
                    }
                }
                work()
            }
            tails[key] = created
            created.invokeOnCompletion {
                synchronized(lock) {
                    // Skip removal when a newer job has already taken the tail.
                    if (tails[key] === created) tails.remove(key)
                }
            }
            created
        }
        deferred.start()
        return deferred
    }
}
