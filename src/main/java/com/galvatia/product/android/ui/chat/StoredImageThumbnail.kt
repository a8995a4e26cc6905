package com.galvatia.product.android.ui.chat

import android.graphics.Bitmap

import com.galvatia.product.android.chat.media.ImageMedia
import com.galvatia.product.android.chat.repo.ChatRepository

/** Stored chat images display as downsampled thumbnails. */
internal suspend fun storedImageThumbnail(
    repository: ChatRepository,
    characterId: String,
    sha256: String,
): Bitmap? = repository.loadImage(characterId, sha256)?.let { bytes -> ImageMedia.decodeSampled(bytes, 512) }
