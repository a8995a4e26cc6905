/*
 * Joins the manufacturer and model, drops blanks and control characters, falls back to "Android",
 * then adds the prefix.
 */
package com.galvatia.product.android.platform

import android.os.Build

internal object DeviceNameProvider {
    fun name(): String {
        val rawName = buildList {
            add(Build.MANUFACTURER)
            add(Build.MODEL)
        }
            .filterNotNull()
            .filter(String::isNotBlank)
            .joinToString(separator = " ")
            .filterNot(Char::isISOControl)
            .trim()

        val displayName = rawName.ifBlank { "Android" }
        // Cut to 80 characters, so a very long model name loses its tail.
        return "$PREFIX · $displayName".take(MAX_LENGTH)
    }

    private const val PREFIX = "织忆安卓端"
    private const val MAX_LENGTH = 80
}
