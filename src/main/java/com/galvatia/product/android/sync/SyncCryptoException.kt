/*
 * Raised by SyncCrypto when a Base64 text, a sealed op or a wrapped key cannot be decoded or fails
 * authentication.
 */
package com.galvatia.product.android.sync

class SyncCryptoException(message: String, cause: Throwable? = null) : Exception(message, cause)
