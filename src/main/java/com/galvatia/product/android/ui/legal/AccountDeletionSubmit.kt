/*
 * Submits an account deletion for the signed-in user and, once the server accepts it, wipes cached
 * user data, the session and the agreement preferences. The busy and error states drive the
 * screen, and the confirmation flag is always reset whatever the outcome.
 */
package com.galvatia.product.android.ui.legal

import android.content.Context
import android.content.res.Resources
import androidx.compose.runtime.MutableState
import com.galvatia.product.android.AppContainer
import com.galvatia.product.android.R
import com.galvatia.product.android.ui.userMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

private suspend fun submitAccountDeletion(
    container: AppContainer,
    resources: Resources,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    context: Context,
    challengeId: MutableState<String>,
    code: MutableState<String>,
    confirm: MutableState<Boolean>,
) {
    busy.value = true
    error.value = null
    try {
        val userId = container.sessionManager.identity?.userId
            ?: throw IllegalStateException(resources.getString(R.string.session_invalid))
        // NonCancellable lets the request and the local wipe run to the end even if the caller is
        // cancelled, so the account is never deleted on the server while local data stays behind.
        withContext(NonCancellable) {
            container.authClient.requestAccountDeletion(
                userId = userId,
                verificationCode = code.value,
                challengeIdentifier = challengeId.value,
            )
            // Runs only if the deletion request returns without throwing, so a failed request
            // keeps local data and the session.
            container.cacheStore.clearUserData()
            container.sessionManager.clear()
            context.getSharedPreferences(AGREEMENT_PREFS, Context.MODE_PRIVATE).edit().clear().apply()
        }
    } catch (cause: CancellationException) {
        // Rethrown so that cancellation ends the coroutine instead of being shown as an error
        // message.
        throw cause
    } catch (cause: Exception) {
        error.value = cause.userMessage()
    } finally {
        busy.value = false
        confirm.value = false
    }
}
