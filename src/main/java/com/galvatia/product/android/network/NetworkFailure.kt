/*
 * Exception that carries a lower-level throwable as its cause.
 */
package com.galvatia.product.android.network

class NetworkFailure(cause: Throwable) : Exception(cause)
