/*
 * Loads a character's stored chat image by its hash and decodes it at full size.
 */
package com.galvatia.product.android.ui.chat

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.galvatia.product.android.chat.media.ChatImageRef
import com.galvatia.product.android.chat.repo.ChatRepository

/**
 * Returns null when the repository has no bytes or BitmapFactory cannot decode them.
 */
internal suspend fun loadImageBitmap(
    repository: ChatRepository,
    characterId: String,
    current: ChatImageRef,
): Bitmap? =
    repository.loadImage(characterId, current.sha256)
        ?.let { bytes -> BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }
