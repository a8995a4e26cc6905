/*
 * Deletes the account on the server using the challenge id and the entered code. It then removes
 * local state for the user: chat runs, voice data, session, sync pairing, chat database and cached
 * images. Each local failure only sets a shared flag. confirmAccountDeletion is the screen's
 * confirm step around it.
 */
package com.galvatia.product.android.ui.legal

import android.content.Context
import android.content.res.Resources
import android.widget.Toast
import com.galvatia.product.android.AppContainer
import com.galvatia.product.android.R
import com.galvatia.product.android.ui.userMessage
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

@Suppress("LongParameterList")
internal suspend fun runAccountDeletion(
    container: AppContainer,
    userId: String,
    context: Context,
    resources: Resources,
    challengeId: String?,
    code: String,
) {
    // Requires challengeId from an earlier challenge request. If the server call throws, no local
    // data is cleared.
    container.accountRepository.deleteAccount(
        challengeId!!,
        code,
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

/**
 * Clearing the session closes AccountDeletionScreen and cancels its scope, so the deletion runs
 * under NonCancellable: the server call and the local wipe after it always run to the end.
 */
@Suppress("LongParameterList")
internal suspend fun confirmAccountDeletion(
    container: AppContainer,
    resources: Resources,
    setWorking: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    context: Context,
    requestId: String?,
    setRequestId: (String?) -> Unit,
    code: String,
    closeDialog: () -> Unit,
) {
    setWorking(true)
    setError(null)
    try {
        val userId = container.sessionManager.identity?.userId
            ?: throw IllegalStateException(resources.getString(R.string.session_invalid))
        withContext(NonCancellable) { runAccountDeletion(container, userId, context, resources, requestId, code) }
        // The challenge is spent once the account is gone.
        setRequestId(null)
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        setError(userMessage(cause))
    } finally {
        setWorking(false)
        closeDialog()
    }
}
