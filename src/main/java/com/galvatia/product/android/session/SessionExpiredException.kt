package com.galvatia.product.android.session

/** Thrown when the stored session is no longer valid. */
class SessionExpiredException : Exception("session expired")
