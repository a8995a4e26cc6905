package com.galvatia.product.android.ui.appearance

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

/** Decodes an image file for display; null when it cannot be decoded. */
fun decodeBackgroundBitmap(file: File): Bitmap? = runCatching { BitmapFactory.decodeFile(file.path) }.getOrNull()
