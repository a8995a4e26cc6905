/*
 * Keeps the installation id in a private SharedPreferences file. It returns the saved value when
 * that value is a well-formed UUID, and otherwise writes and returns a fresh random one.
 */
package com.galvatia.product.android.session

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

/** Stores the installation id in ordinary local preferences. */
internal class InstallationIdStore(
    context: Context,
) : InstallationIdProvider {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    override fun getOrCreate(): String = synchronized(this) {
        val existing = prefs.getString(KEY_INSTALLATION_ID, null)
        // A missing or malformed stored value is replaced rather than returned; upper-case hex
        // still matches.
        if (existing != null && UUID_PATTERN.matches(existing)) return@synchronized existing

        val replacement = UUID.randomUUID().toString()
        // commit writes synchronously, and the lock stops two threads from creating different ids.
        prefs.edit().putString(KEY_INSTALLATION_ID, replacement).commit()
        replacement
    }

    private companion object {
        const val PREFS_NAME = "installation"
        const val KEY_INSTALLATION_ID = "installation_id"
        val UUID_PATTERN = Regex(
            "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$",
        )
    }
}
