/*
 * Bundles the inputs for deleting a branch into a zero-argument callback for the UI. Invoking it
 * forwards them unchanged to deleteTarget. The state holders are shared with the caller, so any
 * writes made through them are seen there.
 */
package com.galvatia.product.android.ui.chat

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.galvatia.product.android.chat.repo.ChatBranch
import com.galvatia.product.android.chat.repo.ChatRepository
import kotlinx.coroutines.CoroutineScope

internal class DeleteBranchAction(
    private val sending: Boolean,
    private val scope: CoroutineScope,
    private val deleteBranch: MutableState<ChatBranch?>,
    private val branchBusy: MutableState<Boolean>,
    private val branchError: MutableState<String?>,
    private val repository: ChatRepository,
    private val characterId: String,
    private val branchRefresh: MutableIntState
) : () -> Unit {
    override fun invoke() {
        deleteTarget(
            sending = sending,
            scope = scope,
            deleteBranch = deleteBranch,
            branchBusy = branchBusy,
            branchError = branchError,
            repository = repository,
            characterId = characterId,
            branchRefresh = branchRefresh
        )
    }
}
