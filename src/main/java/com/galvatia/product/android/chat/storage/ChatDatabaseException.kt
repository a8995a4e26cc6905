/*
 * Single error type for failures opening, keying, configuring or migrating the chat database.
 */
package com.galvatia.product.android.chat.storage

class ChatDatabaseException(
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
