/*
 * End states of one sync run, reported through SyncRunResult.status.
 */
package com.galvatia.product.android.sync

enum class SyncRunStatus {
    OK,
    NOT_PAIRED,
    NOT_LOGGED_IN,
    OFFLINE,
    NEEDS_BOOTSTRAP,
    ERROR,
}
