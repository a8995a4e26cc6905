/*
 * An image ready to send: its reference and the JPEG bytes the reference describes.
 */
package com.galvatia.product.android.chat.media

class PreparedImage(val ref: ChatImageRef, val jpeg: ByteArray)
