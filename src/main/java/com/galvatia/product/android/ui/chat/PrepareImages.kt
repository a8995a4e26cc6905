/*
 * Turns sent image URI strings into prepared images in their original order.
 */
package com.galvatia.product.android.ui.chat

import android.content.Context
import android.net.Uri

import com.galvatia.product.android.chat.media.ImageMedia
import com.galvatia.product.android.chat.media.PreparedImage

/**
 * Each string is parsed as a Uri and read through the context's content resolver.
 */
internal fun prepareImages(
    sentImages: List<String>,
    context: Context,
): List<PreparedImage> =
    sentImages.map { rawUri ->
        ImageMedia.fromUri(context.contentResolver, Uri.parse(rawUri))
    }
