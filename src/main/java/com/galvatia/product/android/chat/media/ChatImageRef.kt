/*
 * One image attached to a message, as stored in images_json: the JPEG's sha256 (its media_assets
 * key), its size, and whether its vision analysis failed, with the server's code.
 */
package com.galvatia.product.android.chat.media

import kotlinx.serialization.Serializable

@Serializable
data class ChatImageRef(
    val sha256: String,
    val width: Int,
    val height: Int,
    val failed: Boolean = false,
    val errorCode: String? = null,
)
