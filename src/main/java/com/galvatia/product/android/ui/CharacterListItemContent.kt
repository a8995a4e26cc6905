/*
 * Renders one row of a lazy character list by index. It reads the character from the captured
 * list, resolves its avatar file from the appearance store, and draws a full-width, clickable
 * rounded card. Tapping the card opens that character. The shared menu, edit and delete state
 * holders pass unchanged into the inner row, so every row reads and writes the same state.
 */
package com.galvatia.product.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.galvatia.product.android.AppContainer
import com.galvatia.product.android.chat.repo.ChatCharacter

import java.io.File

internal class CharacterListItemContent(
    private val items: List<ChatCharacter>,
    private val container: AppContainer,
    private val onOpen: (ChatCharacter) -> Unit,
    private val menuFor: MutableState<ChatCharacter?>,
    private val onEdit: (ChatCharacter) -> Unit,
    private val deleteError: MutableState<String?>,
    private val deleteTarget: MutableState<ChatCharacter?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, and items must be the same list the lazy list was sized
        // from.
        val character = items[index]
        // The store is asked for a path for every row, whether or not an avatar exists for it.
        val avatarFile = container.appearanceStore.avatarFile(character.id)
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = { onOpen(character) }),
            shape = RoundedCornerShape(18.dp),
            color = MaterialTheme.colorScheme.surface,
            shadowElevation = 1.dp,
        ) {
            CharacterRowContent(
                character = character,
                avatarFile = avatarFile.takeIf(File::isFile),
                menuFor = menuFor,
                onEdit = onEdit,
                deleteError = deleteError,
                deleteTarget = deleteTarget,
            )
        }
    }
}
