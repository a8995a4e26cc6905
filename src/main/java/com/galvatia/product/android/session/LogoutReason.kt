/*
 * Lists why a session ended, from the user's own choice to revocation or storage failure.
 */
package com.galvatia.product.android.session

public enum class LogoutReason {
    NONE,
    USER,
    SESSION_EXPIRED,
    REMOTE_REVOKED,
    PASSWORD_RESET,
    STORAGE_ERROR,
}
