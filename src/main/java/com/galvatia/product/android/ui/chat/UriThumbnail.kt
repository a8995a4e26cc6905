package com.galvatia.product.android.ui.chat

import android.content.ContentResolver
import android.graphics.Bitmap
import android.net.Uri

import com.galvatia.product.android.chat.media.ImageMedia

/** Builds a thumbnail for the image at [uri]. */
internal fun uriThumbnail(resolver: ContentResolver, uri: Uri): Bitmap? =
    ImageMedia.thumbnail(resolver, uri)
