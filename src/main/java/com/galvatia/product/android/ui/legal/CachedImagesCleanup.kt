/*
 * Deletes the app's cached images directory. A failure does not throw; it sets a flag that the
 * caller checks later.
 */
package com.galvatia.product.android.ui.legal

import android.content.Context
import java.io.File
import kotlin.io.deleteRecursively
import kotlin.jvm.internal.Ref

internal fun deleteCachedImages(
    context: Context,
    cleanupFailed: Ref.BooleanRef,
) {
    if (!File(context.cacheDir, "images").deleteRecursively()) {
        cleanupFailed.element = true
    }
}
