package com.galvatia.product.android.session

/** Builds the persisted blob from an in-memory [StoredSession]. */
internal fun StoredSession.toDto(): PersistedSessionDto = PersistedSessionDto(
    refreshToken = refreshToken,
    refreshExpiresAt = refreshExpiresAt.toString(),
    email = identity.email,
    userId = identity.userId,
    deviceId = identity.deviceId,
    sessionId = identity.sessionId,
)
