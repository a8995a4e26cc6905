/*
 * Requests an account deletion challenge from the account repository and stores its id. Progress
 * is shown through busy, and any failure becomes a user-facing message in error.
 */
package com.galvatia.product.android.ui.legal

import com.galvatia.product.android.AppContainer
import com.galvatia.product.android.ui.userMessage
import java.util.concurrent.CancellationException

internal suspend fun sendDeletionCode(
    container: AppContainer,
    busy: (Boolean) -> Unit,
    error: (String?) -> Unit,
    challengeId: (String?) -> Unit,
) {
    busy(true)
    error(null)
    try {
        challengeId(container.accountRepository.requestAccountDeletion().challengeId)
    } catch (exception: CancellationException) {
        // Cancellation is rethrown so the calling coroutine still stops instead of reporting an
        // error.
        throw exception
    } catch (exception: Exception) {
        error(userMessage(exception))
    } finally {
        busy(false)
    }
}
