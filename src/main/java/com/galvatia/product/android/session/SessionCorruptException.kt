package com.galvatia.product.android.session

/**
 * The persisted session exists but can't be read. [cause] carries the underlying failure, if any.
 */
class SessionCorruptException(message: String, cause: Throwable? = null) : Exception(message, cause)
