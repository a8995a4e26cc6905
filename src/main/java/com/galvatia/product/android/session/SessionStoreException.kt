/*
 * Exception for session store errors, carrying a message and an optional underlying cause.
 */
package com.galvatia.product.android.session

class SessionStoreException(
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
