/*
 * Repeats the deletion challenge request and replaces the stored challenge id with the new one.
 * Busy and error state are handled exactly as in the first request.
 */
package com.galvatia.product.android.ui.legal

import com.galvatia.product.android.AppContainer
import com.galvatia.product.android.ui.userMessage
import java.util.concurrent.CancellationException

internal suspend fun resendDeletionCode(
    container: AppContainer,
    busy: (Boolean) -> Unit,
    error: (String?) -> Unit,
    challengeId: (String?) -> Unit,
) {
    busy(true)
    // Clearing the previous error first means a failed retry shows only its own message.
    error(null)
    try {
        challengeId(container.accountRepository.requestAccountDeletion().challengeId)
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        error(userMessage(exception))
    } finally {
        // Busy is reset on every exit, including cancellation.
        busy(false)
    }
}
