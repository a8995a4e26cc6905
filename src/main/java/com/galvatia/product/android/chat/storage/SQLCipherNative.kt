/*
 * Loads the sqlcipher native library once per process (through SQLCipherLibrary, the seam the
 * SQLCipher stand-in provides), using double-checked locking on a volatile flag.
 */
package com.galvatia.product.android.chat.storage

import net.zetetic.database.sqlcipher.SQLCipherLibrary

internal object SQLCipherNative {
    @Volatile private var loaded = false

    fun ensureLoaded() {
        if (loaded) return
        synchronized(this) {
            if (!loaded) {
                SQLCipherLibrary.load("sqlcipher")
                loaded = true
            }
        }
    }
}
