/*
 * Exception that carries a lower-level throwable as its cause, or a message when the transport
 * failed without one (e.g. a gap in a stream).
 */
package com.galvatia.product.android.network

class NetworkFailure : Exception {
    constructor(cause: Throwable) : super(cause)
    constructor(message: String) : super(message)
}
