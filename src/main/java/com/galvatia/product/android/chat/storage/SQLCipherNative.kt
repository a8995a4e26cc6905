/*
 * Loads the sqlcipher native library once per process, using double-checked locking on a volatile
 * flag.
 */
package com.galvatia.product.android.chat.storage

internal object SQLCipherNative {
    @Volatile private var loaded = false

    fun ensureLoaded() {
        if (loaded) return
        synchronized(this) {
            if (!loaded) {
                System.loadLibrary("sqlcipher")
                loaded = true
            }
        }
    }
}
