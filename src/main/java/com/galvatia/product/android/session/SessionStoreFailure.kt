/*
 * Exception with the same message and optional cause constructor as SessionStoreException.
 */
package com.galvatia.product.android.session

class SessionStoreFailure(
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
