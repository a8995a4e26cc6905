/*
 * Declares the single call that returns the per-installation id.
 */
package com.galvatia.product.android.session

/** Provides a stable per-installation id without requesting user identifiers. */
interface InstallationIdProvider {
    fun getOrCreate(): String
}
