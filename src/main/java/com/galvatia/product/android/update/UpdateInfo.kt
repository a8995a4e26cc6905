package com.galvatia.product.android.update

import okhttp3.HttpUrl

/**
 * Metadata describing an available update.
 */
data class UpdateInfo(
    val versionName: String,
    val versionCode: Int,
    val url: HttpUrl,
    val sha256: String,
    val notes: String,
    val sizeBytes: Long
)
