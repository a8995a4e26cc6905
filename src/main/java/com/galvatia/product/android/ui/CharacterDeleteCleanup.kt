/*
 * Deletes one character and then tidies related data, writing busy, error and completion flags
 * into Compose state holders that the calling screen reads.
 */
package com.galvatia.product.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.galvatia.product.android.AppContainer
import com.galvatia.product.android.chat.repo.ChatCharacter
import java.util.concurrent.CancellationException

internal suspend fun deleteCharacterAndCleanUp(
    container: AppContainer,
    target: ChatCharacter,
    deleteFailureText: String,
    deleteBusy: MutableState<Boolean>,
    deleteError: MutableState<String?>,
    deleteTarget: MutableState<ChatCharacter?>,
    refresh: MutableIntState,
) {
    deleteBusy.value = true
    deleteError.value = null
    try {
        // Any runs still active for the character are stopped before its record is removed.
        container.chatRunCoordinator.cancelCharacter(target.id)
        container.chatRepository.deleteCharacter(target.id)
        container.appearanceStore.clearCharacter(target.id)
        // Voice data is cleared only when the session has an identity with a user id; otherwise
        // this step is skipped.
        container.sessionManager.identity?.userId?.let { userId ->
            container.voiceRepository.clearCharacter(userId, target.id)
        }
        deleteTarget.value = null
        // The target reset and refresh bump (for example 3 to 4) happen only when every step above
        // succeeded.
        refresh.intValue += 1
    } catch (exception: CancellationException) {
        // Leaving the screen cancels the delete; that is no delete error.
        throw exception
    } catch (exception: Exception) {
        // A null message falls back to the supplied text, and the finally block clears busy in
        // either case.
        deleteError.value = exception.localizedMessage ?: deleteFailureText
    } finally {
        deleteBusy.value = false
    }
}
