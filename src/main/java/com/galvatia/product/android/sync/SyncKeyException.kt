/*
 * Raised by SyncKeyStore when the stored sync key cannot be read, written, decrypted or deleted.
 */
package com.galvatia.product.android.sync

class SyncKeyException(message: String, cause: Throwable? = null) : Exception(message, cause)
