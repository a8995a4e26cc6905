/*
 * Requests an account deletion challenge from the account repository and stores its id. Progress
 * is shown through busy, and any failure becomes a user-facing message in error.
 */
package com.galvatia.product.android.ui.legal

import androidx.compose.runtime.MutableState
import com.galvatia.product.android.AppContainer
import com.galvatia.product.android.ui.userMessage
import java.util.concurrent.CancellationException

internal suspend fun requestAccountDeletionChallenge(
    container: AppContainer,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    challengeId: MutableState<String?>,
) {
    busy.value = true
    error.value = null
    try {
        challengeId.value = container.accountRepository.requestAccountDeletion().challengeId
    } catch (exception: CancellationException) {
        // Cancellation is rethrown so the calling coroutine still stops instead of reporting an
        // error.
        throw exception
    } catch (exception: Exception) {
        error.value = userMessage(exception)
    } finally {
        busy.value = false
    }
}
