/*
 * Holds the error code strings the client compares against, as compile-time constants, so callers
 * share one spelling instead of scattered literals. Each constant's value equals its name, so a
 * code read from a response matches by plain string equality. The constants are grouped by area:
 * auth and transport, pairing, runs and sync, chat and search, then the media services. The set at
 * the end picks out the codes that end a session, so a check uses set membership rather than the
 * single constants.
 */
package com.galvatia.product.android.network

/** Server error codes the Android client recognizes. */
object ApiCodes {
    const val INVALID_CREDENTIALS = "INVALID_CREDENTIALS"
    const val REGISTRATION_DISABLED = "REGISTRATION_DISABLED"
    const val EMAIL_DELIVERY_UNAVAILABLE = "EMAIL_DELIVERY_UNAVAILABLE"
    const val OTP_RESEND_COOLDOWN = "OTP_RESEND_COOLDOWN"
    const val EMAIL_NOT_VERIFIED = "EMAIL_NOT_VERIFIED"
    const val RATE_LIMITED = "RATE_LIMITED"
    const val UNAUTHENTICATED = "UNAUTHENTICATED"
    /**
     * REFRESH_INVALID and REFRESH_REPLAY, together with UNAUTHENTICATED, make up
     * TERMINAL_SESSION_CODES, so adding or renaming a session-ending code means updating that set
     * as well.
     */
    const val REFRESH_INVALID = "REFRESH_INVALID"
    const val REFRESH_REPLAY = "REFRESH_REPLAY"
    const val NETWORK_UNAVAILABLE = "NETWORK_UNAVAILABLE"
    const val CONTROL_PLANE_UNAVAILABLE = "CONTROL_PLANE_UNAVAILABLE"
    const val UNEXPECTED_RESPONSE = "UNEXPECTED_RESPONSE"
    const val INTERNAL_ERROR = "INTERNAL_ERROR"
    const val INVALID_REQUEST = "INVALID_REQUEST"
    const val CHALLENGE_INVALID = "CHALLENGE_INVALID"
    const val DEVICE_NOT_FOUND = "DEVICE_NOT_FOUND"
    const val IDEMPOTENCY_KEY_CONFLICT = "IDEMPOTENCY_KEY_CONFLICT"
    const val QUOTA_EXCEEDED = "QUOTA_EXCEEDED"
    const val USAGE_UNAVAILABLE = "USAGE_UNAVAILABLE"

    /**
     * Pairing codes all share the PAIRING_ prefix, but each value is matched exactly, so a new
     * pairing code needs its own constant here.
     */
    const val PAIRING_CLAIM_INVALID = "PAIRING_CLAIM_INVALID"
    const val PAIRING_CONFLICT = "PAIRING_CONFLICT"
    const val PAIRING_EXPIRED = "PAIRING_EXPIRED"
    const val PAIRING_NOT_FOUND = "PAIRING_NOT_FOUND"
    const val PAIRING_NOT_READY = "PAIRING_NOT_READY"
    const val PAIRING_REQUEST_INVALID = "PAIRING_REQUEST_INVALID"
    const val PAIRING_TOO_MANY = "PAIRING_TOO_MANY"

    /**
     * None of the run, buffer or sync codes are in TERMINAL_SESSION_CODES, so by that set they
     * never end a session.
     */
    const val PROVIDER_UNAVAILABLE = "PROVIDER_UNAVAILABLE"
    const val PROVIDER_TIMEOUT = "PROVIDER_TIMEOUT"
    const val RUN_BUFFER_EXPIRED = "RUN_BUFFER_EXPIRED"
    const val RUN_BUFFER_UNAVAILABLE = "RUN_BUFFER_UNAVAILABLE"
    const val LAST_EVENT_ID_AHEAD = "LAST_EVENT_ID_AHEAD"
    const val RUN_CANCELLED = "RUN_CANCELLED"
    const val RUN_STREAM_INTERRUPTED = "RUN_STREAM_INTERRUPTED"
    const val RUN_CAPACITY_REACHED = "RUN_CAPACITY_REACHED"
    const val RUN_NOT_FOUND = "RUN_NOT_FOUND"
    const val BRANCH_RUN_ACTIVE = "BRANCH_RUN_ACTIVE"
    const val INVALID_CHARACTER_DRAFT_REQUEST = "INVALID_CHARACTER_DRAFT_REQUEST"
    const val INVALID_SNAPSHOT = "INVALID_SNAPSHOT"
    const val STATE_DERIVATION_UNAVAILABLE = "STATE_DERIVATION_UNAVAILABLE"
    const val SYNC_OP_INVALID = "SYNC_OP_INVALID"
    const val SYNC_PUSH_TOO_LARGE = "SYNC_PUSH_TOO_LARGE"

    const val PRODUCT_CHAT_RESPONSE_INVALID = "PRODUCT_CHAT_RESPONSE_INVALID"
    const val PRODUCT_CHAT_UNAVAILABLE = "PRODUCT_CHAT_UNAVAILABLE"
    const val SEARCH_BUSY = "SEARCH_BUSY"
    const val SEARCH_INPUT_INVALID = "SEARCH_INPUT_INVALID"
    const val SEARCH_UNAVAILABLE = "SEARCH_UNAVAILABLE"

    /**
     * VISION, ASR and TTS each have separate UNAVAILABLE and BUSY codes, so callers can tell the
     * two conditions apart.
     */
    const val VISION_UNAVAILABLE = "VISION_UNAVAILABLE"
    const val VISION_BUSY = "VISION_BUSY"
    const val ASR_UNAVAILABLE = "ASR_UNAVAILABLE"
    const val ASR_BUSY = "ASR_BUSY"
    const val TTS_UNAVAILABLE = "TTS_UNAVAILABLE"
    const val TTS_BUSY = "TTS_BUSY"

    /** Codes that end the current session. */
    val TERMINAL_SESSION_CODES = setOf(REFRESH_INVALID, REFRESH_REPLAY, UNAUTHENTICATED)
}
