/*
 * Exception that carries a lower-level throwable as its cause, or a message when the transport
 * failed without one.
 */
package com.galvatia.product.android.network

class NetworkFailure : Exception {
    constructor(cause: Throwable) : super(cause)
    constructor(message: String) : super(message)
}
