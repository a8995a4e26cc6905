/*
 * Reads picked images: fromUri decodes, downscales and re-encodes one as JPEG with its sha256 and
 * size; thumbnail and decodeSampled decode a bounded bitmap for display.
 */
package com.galvatia.product.android.chat.media

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.security.MessageDigest

object ImageMedia {
    private const val MAX_SIDE = 1600
    private const val THUMBNAIL_SIDE = 256
    private const val JPEG_QUALITY = 85

    /** Throws IllegalArgumentException when the uri cannot be read or is not an image. */
    fun fromUri(resolver: ContentResolver, uri: Uri): PreparedImage {
        val bytes = resolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw IllegalArgumentException("无法读取图片")
        val decoded = decodeSampled(bytes, MAX_SIDE) ?: throw IllegalArgumentException("不支持的图片格式")
        val scale = minOf(1f, MAX_SIDE.toFloat() / maxOf(decoded.width, decoded.height))
        val bitmap = if (scale < 1f) {
            Bitmap.createScaledBitmap(
                decoded,
                (decoded.width * scale).toInt().coerceAtLeast(1),
                (decoded.height * scale).toInt().coerceAtLeast(1),
                true,
            )
        } else decoded
        val jpeg = ByteArrayOutputStream().use { out ->
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
                throw IllegalArgumentException("图片编码失败")
            }
            out.toByteArray()
        }
        val sha256 = MessageDigest.getInstance("SHA-256").digest(jpeg).joinToString("") { "%02x".format(it) }
        return PreparedImage(ChatImageRef(sha256, bitmap.width, bitmap.height), jpeg)
    }

    fun thumbnail(resolver: ContentResolver, uri: Uri): Bitmap? =
        runCatching { resolver.openInputStream(uri)?.use { decodeSampled(it.readBytes(), THUMBNAIL_SIDE) } }.getOrNull()

    /** Decodes with the largest power-of-two sample size that keeps the longer side at or above maxPx. */
    fun decodeSampled(bytes: ByteArray, maxPx: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxPx) sample *= 2
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
    }
}
