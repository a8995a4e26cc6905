/*
 * Applies a chosen global background while driving two Compose states: busy stays true for the
 * call, error receives any failure message.
 */
package com.galvatia.product.android.ui.appearance

import android.net.Uri
import androidx.compose.runtime.MutableState

suspend fun pickGlobalBackground(
    store: AppearanceStore,
    uri: Uri,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    busy.value = true
    // Clearing first stops an old message lingering over a new attempt.
    error.value = null
    try {
        store.setGlobalBackground(uri)
    } catch (t: Exception) {
        error.value = t.localizedMessage ?: "图片读取失败，请重新选择。"
    } finally {
        // Runs on success and failure alike, so busy never stays stuck on.
        busy.value = false
    }
}
