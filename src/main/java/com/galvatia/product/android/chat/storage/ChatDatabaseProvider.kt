/*
 * Keeps at most one user's chat database open, with one mutex guarding the handle and its user id
 * so that open, close and deletion never interleave. Switching users closes the previous database
 * before the new one opens. Deletion closes the database if it belongs to that user, then removes
 * the user's directory.
 */
package com.galvatia.product.android.chat.storage

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** 同一时刻只打开一个用户的库。 */
class ChatDatabaseProvider(context: Context) {
    private val keys = ChatDatabaseKeyStore(context)
    private val mutex = Mutex()
    private var currentUserId: String? = null
    private var current: ChatDatabase? = null

    /**
     * For the same user the cached handle is returned, and the non-local return still releases the
     * mutex through withLock.
     */
    suspend fun open(userId: String): ChatDatabase = mutex.withLock {
        if (currentUserId == userId) {
            current?.let { return it }
        }
        current?.close()
        current = null
        currentUserId = null

        val file = keys.databaseFile(userId)
        val exists = file.exists()
        val key = keys.loadOrCreate(userId, exists)
        return ChatDatabase.open(file, key).also {
            current = it
            currentUserId = userId
        }
    }

    suspend fun close() = mutex.withLock {
        current?.close()
        current = null
        currentUserId = null
    }

    suspend fun deleteUserData(userId: String) = withContext(Dispatchers.IO) {
        mutex.withLock {
            if (currentUserId == userId) {
                current?.close(); current = null; currentUserId = null
            }
            // Deletion removes the parent directory, so every file beside that user's database
            // goes too, and a missing directory counts as success.
            val dir = keys.databaseFile(userId).parentFile
            if (dir != null && dir.exists() && !dir.deleteRecursively()) {
                throw IllegalStateException("无法清除本机聊天资料")
            }
        }
    }
}
