/*
 * Exception that carries an ApiError and uses its code as the message.
 */
package com.galvatia.product.android.network

class ApiException(val error: ApiError) : Exception(error.code)
