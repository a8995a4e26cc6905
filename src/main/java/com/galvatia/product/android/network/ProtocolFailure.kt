/*
 * A reply that arrived but breaks the protocol: a malformed body, an unexpected status or value.
 */
package com.galvatia.product.android.network

class ProtocolFailure(message: String) : Exception(message)
