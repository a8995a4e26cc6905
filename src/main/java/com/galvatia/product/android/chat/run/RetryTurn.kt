/*
 * Pairs a client message id and text with an attempt number.
 */
package com.galvatia.product.android.chat.run

data class RetryTurn(val clientMessageId: String, val text: String?, val attempt: Int)
