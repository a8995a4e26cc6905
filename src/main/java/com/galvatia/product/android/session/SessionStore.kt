/*
 * Suspending read, write and clear of one StoredSession; read may yield null.
 */
package com.galvatia.product.android.session

interface SessionStore {
    suspend fun read(): StoredSession?

    suspend fun write(session: StoredSession)

    suspend fun clear()
}
