/*
 * Holds one character and one image Uri, and a suspend call to run makes the appearance store save
 * that Uri as the character's background.
 */
package com.galvatia.product.android.ui.chat

import android.net.Uri
import com.galvatia.product.android.chat.repo.ChatCharacter
import com.galvatia.product.android.ui.appearance.AppearanceStore

internal class SetCharacterBackgroundTask(
    private val store: AppearanceStore,
    private val character: ChatCharacter,
    private val uri: Uri,
) {
    suspend fun run() {
        store.setCharacterBackground(character.id, uri)
    }
}
