/*
 * Exception carrying a message and an optional cause, with no members of its own.
 */
package com.galvatia.product.android.chat.storage

class ChatDatabaseKeyException(
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
