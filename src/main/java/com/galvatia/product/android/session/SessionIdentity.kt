package com.galvatia.product.android.session

/** The non-secret identity of a session. */
data class SessionIdentity(
    val email: String,
    val userId: String,
    val deviceId: String,
    val sessionId: String,
)
