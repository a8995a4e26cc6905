/*
 * Decodes the image at a file path into a Bitmap, turning any thrown exception into null.
 */
package com.galvatia.product.android.ui.design

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

internal fun decodeBitmapOrNull(file: File): Bitmap? =
    runCatching { BitmapFactory.decodeFile(file.path) }.getOrNull()
