/*
 * A snapshot of recording progress for observers of the level flow.
 */
package com.galvatia.product.android.chat.voice

data class RecordingLevel(val seconds: Int = 0, val amplitude: Float = 0f)
