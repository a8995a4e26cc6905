/*
 * One preset voice: the id the speech server knows it by and its display label.
 */
package com.galvatia.product.android.chat.voice

data class VoicePreset(val id: String, val name: String)
