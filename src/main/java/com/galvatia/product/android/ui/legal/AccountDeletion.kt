/*
 * Deletes the account on the server using the challenge id and the entered code. It then removes
 * local state for the user: chat runs, voice data, session, sync pairing, chat database and cached
 * images. Each local failure only sets a shared flag.
 */
package com.galvatia.product.android.ui.legal

import android.content.Context
import android.content.res.Resources
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.galvatia.product.android.AppContainer
import com.galvatia.product.android.R
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Suppress("LongParameterList")
internal suspend fun runAccountDeletion(
    container: AppContainer,
    userId: String,
    context: Context,
    resources: Resources,
    challengeId: MutableState<String?>,
    code: MutableState<String>,
) {
    // Requires challengeId from an earlier challenge request. If the server call throws, no local
    // data is cleared.
    container.accountRepository.deleteAccount(
        challengeId.value!!,
        code.value,
    )
    // Local cleanup keeps going after individual failures; any failure is reported once at the end.
    val cleanupFailed = Ref.BooleanRef()
    container.chatRunCoordinator.cancelUser(userId)
    try {
        container.voiceRepository.clearUser(userId)
    } catch (exception: Exception) {
        cleanupFailed.element = true
    }
    if (!container.accountRepository.clearDeletedAccountSession()) {
        cleanupFailed.element = true
    }
    try {
        container.syncRepository.unpair()
    } catch (exception: Exception) {
        cleanupFailed.element = true
    }
    try {
        container.chatDatabaseProvider.deleteUserData(userId)
    } catch (exception: Exception) {
        cleanupFailed.element = true
    }
    // Deleting files is blocking I/O, so it runs on the IO dispatcher. The toast after it is shown
    // back on the caller's context.
    withContext(Dispatchers.IO) {
        deleteCachedImages(
            context = context,
            cleanupFailed = cleanupFailed,
        )
    }
    if (cleanupFailed.element) {
        Toast.makeText(context, resources.getString(R.string.deleted_cleanup_failed), Toast.LENGTH_LONG).show()
    }
}
